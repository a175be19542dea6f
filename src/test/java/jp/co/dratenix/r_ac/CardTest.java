/*
 * Robolectric tests of the card screen (BarcodeActivity) and the screens reached from it, each
 * against a fresh local ApiServer set up by AppTest. They log in by writing preferences, open
 * screens with setup() followed by settle(), and check texts, visibility, the barcode's decoded
 * content, started intents and stored values. User 1001 has a full card with a reservation, 1002
 * has none, and 1003's online visit button only warns.
 */
package jp.co.dratenix.r_ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.common.BitArray;
import com.google.zxing.oned.Code128Reader;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dratenix.r_ac.activity.BarcodeActivity;
import jp.co.dratenix.r_ac.activity.EtcActivity;
import jp.co.dratenix.r_ac.activity.NewsListActivity;
import jp.co.dratenix.r_ac.activity.ReserveActivity;
import jp.co.dratenix.r_ac.activity.ReserveListActivity;
import jp.co.dratenix.r_ac.activity.ScheduleActivity;
import jp.co.dratenix.r_ac.activity.ShopListActivity;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.list.ScheduleAdapter;

@RunWith(RobolectricTestRunner.class)
public class CardTest extends AppTest {

	/**
	 * Formats today shifted by offset days as yyyy/MM/dd, e.g. day(0) is today and day(-30) thirty
	 * days back, so expectations follow the clock instead of fixed dates.
	 */
	private static String day(int offset) {
		return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
	}

	/**
	 * View-scoped version of AppTest.text, for rows built by an adapter outside any activity's
	 * layout.
	 */
	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Logs in with no family member chosen, so the card falls back to the user's own id. */
	private static BarcodeActivity card(int userId) {
		loginAs(userId, 1);
		PreferencesAccess.writeInt(app(), "select_userid", 0);
		return open(BarcodeActivity.class);
	}

	/** Clicks the view and opens the screen it started. */
	private static <T extends Activity> T follow(Activity from, int id, Class<T> screen) {
		// performClick runs the handler at once, so the started Intent is already recorded;
		// building the next screen from that Intent carries over its extras.
		from.findViewById(id).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		T to = Robolectric.buildActivity(screen, next).setup().get();
		settle();
		return to;
	}

	private static void clickOk() {
		// Taps the positive button of the newest alert, then settles so a request it starts
		// finishes before the next assertion.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void cardShowsUserReservationRankAcceptanceBadgeAndTelemedical() throws Exception {
		BarcodeActivity a = card(1001);

		assertEquals("山田太郎 様", text(a, R.id.userName));
		assertEquals("診察券番号:A-1001", text(a, R.id.medicalNo));
		assertEquals("0000001001", text(a, R.id.userid));
		// Pixel row 75 of the rendered barcode is read as black or white bits and decoded with
		// ZXing's Code 128 reader, so the symbol's content is checked, not just that an image
		// exists.
		Bitmap bmp = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.barcodeImg)).getDrawable()).getBitmap();
		BitArray row = new BitArray(bmp.getWidth());
		for (int x = 0; x < bmp.getWidth(); x++) {
			if (bmp.getPixel(x, 75) == Color.BLACK) {
				row.set(x);
			}
		}
		// The barcode holds the bare id 1001, while the text above shows it zero-padded to ten
		// digits.
		assertEquals("1001", new Code128Reader().decodeRow(75, row, null).getText());
		assertEquals("ドラテニクス本院", text(a, R.id.reserveShopName));
		assertEquals("ビデオ通話でのオンライン診療です", text(a, R.id.reserveDate));
		assertEquals(day(0) + " 15:30", text(a, R.id.reserveTime));
		assertEquals(View.VISIBLE, a.findViewById(R.id.reserveListBtn).getVisibility());
		TextView rank = a.findViewById(R.id.userRank);
		// The rank label wraps onto two lines and is drawn in white.
		assertEquals("ゴールド\n会員", rank.getText().toString());
		assertEquals(Color.WHITE, rank.getCurrentTextColor());
		assertEquals(View.VISIBLE, a.findViewById(R.id.acceptInfo).getVisibility());
		assertEquals("受付番号:12", text(a, R.id.acceptSeq));
		assertEquals("受付済", text(a, R.id.reserveState));
		assertEquals("最終更新日:" + day(0) + " 09:05", text(a, R.id.updateTime));
		// The badge count is both stored in preferences and shown in the badge view.
		assertEquals(2, PreferencesAccess.readInt(app(), "badge"));
		assertEquals("2", text(a, R.id.badge));

		// The online visit button opens its link with ACTION_VIEW rather than an in-app screen.
		a.findViewById(R.id.telemedicalBtn).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://clinic.example/telemedical/5001", web.getDataString());

		// Reload finishes this card and starts a new BarcodeActivity instead of refreshing in
		// place.
		a.findViewById(R.id.reloadBtn).performClick();
		assertTrue(a.isFinishing());
		assertEquals(BarcodeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cardErrorsNoReservationAndTelemedicalNotToday() {
		// With user id 0 the card shows the err_exit_more alert instead of loading.
		loginAs(0, 1);
		open(BarcodeActivity.class);
		assertEquals(str(R.string.err_exit_more), alertMessage());

		BarcodeActivity a = card(1003);
		// For user 1003 the button starts nothing and shows the warning_telemedical alert.
		a.findViewById(R.id.telemedicalBtn).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(str(R.string.warning_telemedical), alertMessage());

		// With no reservation, reserveTime shows the no_reaserve string and the list button and
		// acceptance block become INVISIBLE, not GONE, so they keep their space.
		a = card(1002);
		assertEquals(str(R.string.no_reaserve), text(a, R.id.reserveTime));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.reserveListBtn).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.acceptInfo).getVisibility());

		// With the server stopped, err_connect shows and the reservation block hides, yet the
		// name, medical number and padded id of user 1002, the last login, still show, so they
		// don't depend on this request succeeding.
		server.stop();
		a = open(BarcodeActivity.class);
		assertEquals(str(R.string.err_connect), alertMessage());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.reserveLayout).getVisibility());
		assertEquals("佐藤次郎 様", text(a, R.id.userName));
		assertEquals("診察券番号:A-1002", text(a, R.id.medicalNo));
		assertEquals("0000001002", text(a, R.id.userid));
	}

	/**
	 * Builds a fresh row for pos, so its state reflects the adapter's current item rather than a
	 * recycled view.
	 */
	private static View cancelButton(ReserveListActivity list, int pos) {
		ListView lv = list.getListView();
		return lv.getAdapter().getView(pos, null, lv).findViewById(R.id.cancelBtn);
	}

	@Test
	public void reservationListCancelsARowAndRefusesItTwice() throws Exception {
		BarcodeActivity a = card(1001);
		ReserveListActivity list = follow(a, R.id.reserveListBtn, ReserveListActivity.class);
		// A second list over the same data keeps the old rows, so it can attempt a cancel the
		// first list has already made.
		ReserveListActivity other = follow(a, R.id.reserveListBtn, ReserveListActivity.class);
		ListAdapter ad = list.getListAdapter();
		assertEquals(3, ad.getCount());
		// Row 0 offers no cancel while row 1 does.
		assertEquals(View.INVISIBLE, cancelButton(list, 0).getVisibility());
		View cancel = cancelButton(list, 1);
		assertEquals("ピーリング", text(cancel.getRootView(), R.id.reseve_text));
		assertEquals(View.VISIBLE, cancel.getVisibility());

		// Cancel asks for confirmation first; clickOk confirms it.
		cancel.performClick();
		clickOk();
		assertEquals(str(R.string.cancel_success), alertMessage());
		// The row leaves the adapter, so row 1 is now the former row 2, and the server's future
		// reservations no longer include 5002.
		assertEquals(2, ad.getCount());
		assertEquals("レーザー治療", text(cancelButton(list, 1).getRootView(), R.id.reseve_text));
		assertFalse(new DBA().getFutureReserve(119, 1, 1001).toString().contains("5002"));

		// The second list still offers the cancelled row; the server refuses it, err_getinfo
		// shows, and this list keeps its three rows.
		cancelButton(other, 1).performClick();
		clickOk();
		assertEquals(str(R.string.err_getinfo), alertMessage());
		assertEquals(3, other.getListAdapter().getCount());
	}

	@Test
	public void historyShowsOneSeparatorPerDateThenItsTreatments() {
		BarcodeActivity a = card(1001);
		ScheduleActivity s = follow(a, R.id.tab_schedule, ScheduleActivity.class);
		// Opening history finishes the card, so tabs replace screens instead of stacking them.
		assertTrue(a.isFinishing());

		ScheduleAdapter ad = (ScheduleAdapter) s.getListAdapter();
		// Expected rows in order: one separator per date, newest date first, then that date's
		// treatments; indexes 0 and 3 are separators read from listView_initial, the rest from
		// schedulelist_treatment.
		String[] rows = { day(-10), "診察", "ピーリング", day(-30), "カウンセリング", "血液検査", "処方" };
		assertEquals(rows.length, ad.getCount());
		for (int i = 0; i < rows.length; i++) {
			boolean sep = i == 0 || i == 3;
			assertEquals(sep, ad.getItem(i).isSepFlg());
			View v = ad.getView(i, null, s.getListView());
			assertEquals(rows[i], text(v, sep ? R.id.listView_initial : R.id.schedulelist_treatment));
		}
	}

	@Test
	public void tabsAndBottomBarOpenTheirScreens() {
		BarcodeActivity a = card(1001);
		// Tapping the card's own tab and its own bottom button starts nothing and keeps the card
		// open.
		a.findViewById(R.id.tab_barcode).performClick();
		a.findViewById(R.id.bottom_btn1).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());

		Class<?>[] screens = { ShopListActivity.class, NewsListActivity.class, ReserveActivity.class, EtcActivity.class };
		int[] buttons = { R.id.bottom_btn2, R.id.bottom_btn3, R.id.bottom_btn4, R.id.bottom_btn5 };
		// Each other bottom button starts its screen; after these the card is finishing.
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		assertTrue(a.isFinishing());

		// From history, the first bottom button returns to the card and finishes history.
		ScheduleActivity s = follow(card(1001), R.id.tab_schedule, ScheduleActivity.class);
		follow(s, R.id.bottom_btn1, BarcodeActivity.class);
		assertTrue(s.isFinishing());
	}
}
