/*
 * Checks the screens reached after login: the plain and the expandable other-menu lists, the
 * account edit form and the payment history. rows() renders each adapter view to its text, and
 * clickRow clicks a row by its position. next() turns the next started intent into a class name,
 * or into its action and URL, so a single string comparison covers rows that open screens and rows
 * that open web pages. submit and press fill the four edit fields in a fixed order: mail, current
 * password, new password and repeated new password.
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
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dratenix.r_ac.activity.EtcActivity;
import jp.co.dratenix.r_ac.activity.ExEtcActivity;
import jp.co.dratenix.r_ac.activity.MainActivity;
import jp.co.dratenix.r_ac.activity.MyEditActivity;
import jp.co.dratenix.r_ac.activity.PaymentAccountHistActivity;
import jp.co.dratenix.r_ac.activity.SelectClinicActivity;
import jp.co.dratenix.r_ac.activity.ShopListActivity;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.common.Util;

@RunWith(RobolectricTestRunner.class)
public class MenuAccountTest extends AppTest {

	@Test
	public void otherMenuListsTitlesAndEachRowActsByType() {
		loginAs(1001, 1);
		Activity shops = open(ShopListActivity.class);
		// The fifth bottom button on the shop list opens the other menu.
		shops.findViewById(R.id.bottom_btn5).performClick();
		Intent toEtc = shadowOf(shops).getNextStartedActivity();
		assertEquals(EtcActivity.class.getName(), toEtc.getComponent().getClassName());
		EtcActivity etc = Robolectric.buildActivity(EtcActivity.class, toEtc).setup().get();
		settle();
		ListView lv = etc.getListView();
		assertEquals(List.of("ホームページ", "アカウント編集", "クリニック変更", "問診票", "よくある質問", "お支払い履歴", "ログアウト"),
				rows(lv));

		// The expected signature is built from the same three fields the URL carries. A TreeMap
		// keeps their keys in alphabetical order.
		TreeMap<String, String> sig = new TreeMap<>();
		sig.put("user_id", "1001");
		sig.put("clinic_id", "119");
		sig.put("branch_id", "1");
		// The home page, questionnaire and FAQ rows each expect a view intent on the clinic's base
		// URL. The other rows expect a screen's class name.
		String v = Intent.ACTION_VIEW + " https://clinic.example/119/";
		String[] want = { v, MyEditActivity.class.getName(), SelectClinicActivity.class.getName(),
				v + "monshin?user_id=1001&clinic_id=119&branch_id=1&signature=" + Util.makeSignature(sig), v + "faq",
				PaymentAccountHistActivity.class.getName() };
		// This loop covers rows 0 to 5, each of which starts something. Row 6, logout, asks first
		// and is checked separately.
		for (int i = 0; i < want.length; i++) {
			clickRow(lv, i);
			assertEquals(want[i], next(etc));
		}

		clickRow(lv, 6);
		assertEquals(str(R.string.msg_logout), alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work of the positive click before status is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, PreferencesAccess.readInt(app(), "status"));
		assertEquals(MainActivity.class.getName(), next(etc));
		// Logging out both opens the title screen and finishes the menu.
		assertTrue(etc.isFinishing());
	}

	@Test
	public void expandableMenuOpensTypeTenGroupAndActsOnChildAndGroup() {
		loginAs(1001, 1);
		ExEtcActivity ex = open(ExEtcActivity.class);
		ExpandableListView lv = ex.findViewById(R.id.ex_menu_list);
		assertEquals(List.of("アカウント", "クリニック変更", "お支払い履歴", "ログアウト"), rows(lv));

		// Clicking group 0 expands it and starts nothing. Its two children then sit between it and
		// the next group, so row 2 becomes アカウント編集 and row 4 becomes お支払い履歴.
		clickRow(lv, 0);
		assertTrue(lv.isGroupExpanded(0));
		assertNull(next(ex));
		assertEquals(List.of("アカウント", "利用規約", "アカウント編集", "クリニック変更", "お支払い履歴", "ログアウト"), rows(lv));
		clickRow(lv, 2);
		assertEquals(MyEditActivity.class.getName(), next(ex));
		clickRow(lv, 4);
		assertEquals(PaymentAccountHistActivity.class.getName(), next(ex));
		// Row 4 is group 2. Clicking it opens its screen instead of expanding the group.
		assertFalse(lv.isGroupExpanded(2));
	}

	@Test
	public void accountEditRulesShowTheirMessageAndSendNothing() {
		MyEditActivity edit = openEdit();
		assertEquals("taro@example.com", ((EditText) edit.findViewById(R.id.editMail)).getText().toString());
		// m and p are the mail and password that openEdit stored.
		String m = "taro@example.com", p = "pass1234";
		// Each case breaks one rule and shows that rule's message. An empty mail gives err_no_mail
		// and an unchanged mail with no passwords gives warn_no_edit. A missing current, new or
		// repeated password, a wrong current password and mismatched new passwords each have their
		// own message. A three-character new password is too short, while four characters ("abcd")
		// are accepted elsewhere.
		assertEquals(str(R.string.err_no_mail), submit(edit, "", "", "", ""));
		assertEquals(str(R.string.warn_no_edit), submit(edit, m, "", "", ""));
		assertEquals(str(R.string.err_no_now_pass), submit(edit, m, "", "abcd", "abcd"));
		assertEquals(str(R.string.err_no_new_pass), submit(edit, m, p, "", "abcd"));
		assertEquals(str(R.string.err_no_renew_pass), submit(edit, m, p, "abcd", ""));
		assertEquals(str(R.string.err_now_pass), submit(edit, m, "wrong", "abcd", "abcd"));
		assertEquals(str(R.string.err_not_same_pass), submit(edit, m, p, "abcd", "abce"));
		assertEquals(str(R.string.err_short_pass), submit(edit, "new@example.com", p, "abc", "abc"));
		// The server still accepts the old credentials and the stored password is unchanged, so
		// none of the refused edits reached the server or the preferences.
		assertEquals("OK", ret(new DBA().login(119, m, p, "")));
		assertEquals(p, PreferencesAccess.readStr(app(), "pass"));
	}

	@Test
	public void accountEditChangesMailAndPassword() {
		MyEditActivity edit = openEdit();
		// Changing only the mail keeps the stored password.
		assertEquals(str(R.string.update_success), submit(edit, "taro2@example.com", "", "", ""));
		assertEquals("pass1234", PreferencesAccess.readStr(app(), "pass"));
		// The mail is already taro2 at this point, and changing the password needs the current
		// one, pass1234.
		assertEquals(str(R.string.update_success), submit(edit, "taro2@example.com", "pass1234", "abcd", "abcd"));
		assertEquals("taro2@example.com", PreferencesAccess.readStr(app(), "mail"));
		assertEquals("abcd", PreferencesAccess.readStr(app(), "pass"));
		// The server now accepts only the new pair and refuses both the old password and the old
		// mail.
		assertEquals("OK", ret(new DBA().login(119, "taro2@example.com", "abcd", "")));
		assertEquals("NG", ret(new DBA().login(119, "taro2@example.com", "pass1234", "")));
		assertEquals("NG", ret(new DBA().login(119, "taro@example.com", "pass1234", "")));
	}

	@Test
	public void accountEditCancelledShowsNothingAndLeftStillStoresTheChange() throws Exception {
		MyEditActivity edit = openEdit();
		// Holding the requests lets the first edit be cancelled while it waits.
		ServerSocket hold = holdRequests();
		press(edit, "taro2@example.com", "", "", "");
		cancelWait();
		failHeld(hold);
		assertNull(alertMessage());
		// The screen finishes right after this second edit, and awaitWorkers lets its work run
		// out. The new mail is still stored, and no alert appears.
		press(edit, "taro3@example.com", "", "", "");
		edit.finish();
		awaitWorkers();
		assertNull(alertMessage());
		assertEquals("taro3@example.com", PreferencesAccess.readStr(app(), "mail"));
	}

	@Test
	public void paymentHistoryListsDateTitleAndAmount() {
		loginAs(1001, 1);
		PaymentAccountHistActivity pay = open(PaymentAccountHistActivity.class);
		assertEquals("決済アカウント", ((TextView) pay.findViewById(R.id.title)).getText().toString());
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy/MM/dd");
		// The stub server turns the seed's day offsets into dates relative to today, so the
		// expected dates are built from LocalDate.now().
		LocalDate today = LocalDate.now();
		// The rows come newest first: the payment from 10 days ago before the one from 30 days
		// ago.
		assertEquals(List.of(today.minusDays(10).format(f) + " ピーリング 5500円",
				today.minusDays(30).format(f) + " 初診料・血液検査 8800円"), rows(pay.getListView()));
	}

	@Test
	public void paymentHistoryWithTheServerStoppedShowsTheConnectionError() {
		loginAs(1001, 1);
		server.stop();
		open(PaymentAccountHistActivity.class);
		assertEquals(str(R.string.err_connect), alertMessage());
	}

	private static MyEditActivity openEdit() {
		loginAs(1001, 1);
		// The stored mail and password give the form a known current password to check against.
		PreferencesAccess.writeStr(app(), "mail", "taro@example.com");
		PreferencesAccess.writeStr(app(), "pass", "pass1234");
		return open(MyEditActivity.class);
	}

	/** Fills the form, presses the edit button and returns the message that shows. */
	private static String submit(Activity a, String mail, String now, String pwd, String re) {
		press(a, mail, now, pwd, re);
		settle();
		return alertMessage();
	}

	private static void press(Activity a, String... values) {
		// The values are matched to these ids by position, so press() needs at least four of them.
		int[] ids = { R.id.editMail, R.id.editNowPwd, R.id.editNewPwd, R.id.editRenewPwd };
		for (int i = 0; i < ids.length; i++) {
			((EditText) a.findViewById(ids[i])).setText(values[i]);
		}
		a.findViewById(R.id.editBtn).performClick();
	}

	private static String ret(org.json.JSONObject json) {
		// optString gives "" where the answer has no "ret".
		return json.optString("ret");
	}

	private static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			// Rows whose view is not itself a TextView are read from their shoplist_name child.
			out.add(((TextView) (v instanceof TextView ? v : v.findViewById(R.id.shoplist_name))).getText().toString());
		}
		return out;
	}

	/** The next started screen's class, or action and URL, or null. */
	private static String next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// An intent that names a component gives its class name. One without a component, such as
		// a view intent, gives "action url". No intent gives null.
		return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
	}
}
