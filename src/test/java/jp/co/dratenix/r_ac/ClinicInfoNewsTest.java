/*
 * Robolectric tests of the branch chooser, the shop list and detail, the news list and detail, and
 * the booking web screen, each against a fresh local ApiServer. Screens are opened from the
 * intents the previous screen started, so extras pass the way they do in the app. Small helpers
 * wrap row clicks, button presses, back presses and intent checks. A custom WebView shadow records
 * posted URLs and bodies so the booking login request can be inspected.
 */
package jp.co.dratenix.r_ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import jp.co.dratenix.r_ac.activity.*;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.common.Util;

@RunWith(RobolectricTestRunner.class)
public class ClinicInfoNewsTest extends AppTest {

	@Test
	public void choosingABranchStoresItAndOpensItsCard() {
		loginAs(1001, 1);
		SelectClinicActivity list = open(SelectClinicActivity.class);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("本院", rowText(list, 0, R.id.name));
		assertEquals("駅前分院", rowText(list, 1, R.id.name));
		// Tapping row 1 stores branch 2 in preferences before the card opens, and the card then
		// shows that branch's shop.
		Intent card = click(list, 1);
		assertEquals(2, PreferencesAccess.readInt(app(), "branchid"));
		assertEquals(BarcodeActivity.class.getName(), card.getComponent().getClassName());
		Activity barcode = start(BarcodeActivity.class, card);
		assertEquals("ドラテニクス駅前分院", text(barcode, R.id.reserveShopName));
	}

	@Test
	public void eachListShowsTheConnectionErrorWithTheServerStopped() {
		loginAs(1001, 1);
		server.stop();
		for (Class<? extends Activity> c : List.of(SelectClinicActivity.class, ShopListActivity.class, NewsListActivity.class)) {
			open(c);
			assertEquals(c.getSimpleName(), str(R.string.err_connect), alertMessage());
			// Dismissing the alert makes sure the next screen's check reads its own dialog, not
			// this one.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
	}

	@Test
	public void shopListOpensTheDetailWithItsActionsAndBackReturns() {
		// Branch 2 has two shops, so the list waits for a choice; names appear with a leading
		// middle dot.
		loginAs(1001, 2);
		ShopListActivity list = open(ShopListActivity.class);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("・ドラテニクス駅前分院", rowText(list, 0, R.id.shoplist_name));
		assertEquals("・ドラテニクス駅前分院 別館", rowText(list, 1, R.id.shoplist_name));
		Intent in = click(list, 0);
		assertEquals(ShopDetailActivity.class.getName(), in.getComponent().getClassName());
		// The tapped shop travels as a serializable extra.
		assertTrue(in.getSerializableExtra("shop_data") != null);
		Activity d = start(ShopDetailActivity.class, in);
		assertEquals("ドラテニクス駅前分院", text(d, R.id.shopNameText));
		assertEquals("〒160-0023", text(d, R.id.zip));
		assertEquals("東京都新宿区西新宿1-2-3", text(d, R.id.address));
		assertEquals("駅前ビル5階", text(d, R.id.address2));
		assertEquals("03-2345-6789", text(d, R.id.tel));
		// Mail, phone and map buttons start mailto, dial and geo intents; the geo URI gives the
		// coordinates both as the location and as the query, at zoom 16.
		assertIntent(press(d, R.id.mailBtn), Intent.ACTION_SENDTO, "mailto:ekimae@clinic.example");
		assertIntent(press(d, R.id.telBtn), Intent.ACTION_DIAL, "tel:03-2345-6789");
		assertIntent(press(d, R.id.mapBtn), Intent.ACTION_VIEW, "geo:35.689592,139.700413?q=35.689592,139.700413&z=16");
		// This shop has no home page, so the hp button is INVISIBLE.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.hp).getVisibility());
		// Back starts the shop list again.
		assertEquals(ShopListActivity.class.getName(), back(d).getComponent().getClassName());
	}

	@Test
	public void oneShopOpensAtOnceAndEmptyValuesHideTheirButtons() {
		loginAs(1001, 1);
		// Branch 1 has a single shop, so opening the list starts its detail without a tap.
		Intent in = shadowOf(open(ShopListActivity.class)).getNextStartedActivity();
		assertEquals(ShopDetailActivity.class.getName(), in.getComponent().getClassName());
		Activity d = start(ShopDetailActivity.class, in);
		assertEquals("ドラテニクス本院", text(d, R.id.shopNameText));
		assertEquals("本院のホームページ", text(d, R.id.hp));
		assertIntent(press(d, R.id.hp), Intent.ACTION_VIEW, "https://clinic.example/119/honin");
		// Back from a detail reached this way starts nothing and only finishes the screen, with no
		// list to return to.
		assertEquals(null, back(d));
		assertTrue(d.isFinishing());

		loginAs(1001, 2);
		d = start(ShopDetailActivity.class, click(open(ShopListActivity.class), 1));
		assertEquals("ドラテニクス駅前分院 別館", text(d, R.id.shopNameText));
		// The annex has no mail address or phone, so those buttons are INVISIBLE while its home
		// page button stays visible.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.mailBtn).getVisibility());
		assertEquals(View.INVISIBLE, d.findViewById(R.id.telBtn).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.hp).getVisibility());
	}

	@Test
	public void newsListMarksNewsSeenAndOpensTheDetail() throws Exception {
		loginAs(1001, 1);
		// The badge is read straight from DBA: 2 before the list opens and 0 after, so opening the
		// list marks the news as seen.
		assertEquals("2", badge());
		NewsListActivity list = open(NewsListActivity.class);
		assertEquals(3, list.getListAdapter().getCount());
		// The list adapter's items are plain title strings, in display order.
		assertEquals("年末年始の診療について", list.getListAdapter().getItem(0));
		assertEquals("新しい施術メニューのご案内", list.getListAdapter().getItem(1));
		assertEquals("駐車場のご案内", list.getListAdapter().getItem(2));
		assertEquals("0", badge());
		Intent in = click(list, 0);
		assertEquals(NewsDetailActivity.class.getName(), in.getComponent().getClassName());
		// Each field reaches the detail as a string extra; news_date is yesterday in yyyy/MM/dd.
		String date = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
		assertEquals("年末年始の診療について", in.getStringExtra("title"));
		assertEquals(date, in.getStringExtra("news_date"));
		assertEquals("12月29日から1月3日まで休診いたします。", in.getStringExtra("comment"));
		assertEquals("https://clinic.example/news/1", in.getStringExtra("link_url"));
		assertEquals("詳しくはこちら", in.getStringExtra("link_title"));
		Activity d = start(NewsDetailActivity.class, in);
		assertEquals("年末年始の診療について", text(d, R.id.news_title));
		assertEquals(date, text(d, R.id.news_date));
		assertEquals("12月29日から1月3日まで休診いたします。", text(d, R.id.comment));
		assertEquals("詳しくはこちら", text(d, R.id.webBtn));
		assertIntent(press(d, R.id.webBtn), Intent.ACTION_VIEW, "https://clinic.example/news/1");
		// Back starts the news list again.
		assertEquals(NewsListActivity.class.getName(), back(d).getComponent().getClassName());
	}

	@Test
	public void newsWithoutALinkHidesTheWebButton() {
		loginAs(1001, 1);
		// Row 1 has no link, so its web button is INVISIBLE.
		Activity d = start(NewsDetailActivity.class, click(open(NewsListActivity.class), 1));
		assertEquals("ハイドラフェイシャルを始めました。", text(d, R.id.comment));
		assertEquals(View.INVISIBLE, d.findViewById(R.id.webBtn).getVisibility());
	}

	/** Robolectric's ShadowWebView does not record postUrl; this one does. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static fields keep only the last call and carry over between tests in the same JVM, so a
		 * test must trigger a post before reading them.
		 */
		static String url;
		static String body;

		@Implementation
		protected void postUrl(String u, byte[] data) {
			url = u;
			// new String(data) decodes with the platform default charset.
			body = new String(data);
		}
	}

	@Test
	@Config(shadows = PostingWebView.class)
	public void bookingPostsTheSignedIdsAndBackOpensTheNews() {
		loginAs(1001, 2);
		// Setup alone triggers the login post.
		ReserveActivity r = Robolectric.buildActivity(ReserveActivity.class).setup().get();
		assertEquals("https://api.booking.example/reserve/api/Web_view_login/login_proc", PostingWebView.url);
		// TreeMap sorts the keys, so makeSignature gets branch_id, clinic_id, user_id in that
		// order whatever order they were put in, while the posted body lists user, clinic, branch.
		TreeMap<String, String> p = new TreeMap<>();
		p.put("user_id", "1001");
		p.put("clinic_id", "119");
		p.put("branch_id", "2");
		assertEquals("user_id=1001&clinic_id=119&branch_id=2&signature=" + Util.makeSignature(p), PostingWebView.body);
		// Back from booking starts the news list.
		assertEquals(NewsListActivity.class.getName(), back(r).getComponent().getClassName());
	}

	@Test
	public void bookingOpensMailAndTelLinksOutside() {
		loginAs(1001, 1);
		ReserveActivity r = Robolectric.buildActivity(ReserveActivity.class).setup().get();
		WebView web = r.findViewById(R.id.webView);
		WebViewClient client = shadowOf(web).getWebViewClient();
		for (String url : new String[] { "mailto:a@clinic.example", "tel:0312345678" }) {
			// mailto and tel links are handed to outside apps with ACTION_VIEW and return true so
			// the WebView doesn't load them; an https link returns false, the WebView loads it
			// itself, and nothing is started.
			assertTrue(client.shouldOverrideUrlLoading(web, url));
			assertIntent(shadowOf(r).getNextStartedActivity(), Intent.ACTION_VIEW, url);
		}
		assertFalse(client.shouldOverrideUrlLoading(web, "https://clinic.example/page"));
		assertEquals(null, shadowOf(r).getNextStartedActivity());
	}

	private static String badge() throws Exception {
		// Reads the badge for clinic 119, branch 1, user 1001 directly through DBA, bypassing the
		// screens.
		return new DBA().getBadge(119, 1, 1001).getString("badge");
	}

	private static <T extends Activity> T start(Class<T> c, Intent in) {
		// Building from the given intent lets its extras reach onCreate; settle() then waits for
		// the first load.
		T a = Robolectric.buildActivity(c, in).setup().get();
		settle();
		return a;
	}

	private static String rowText(ListActivity a, int pos, int id) {
		return ((TextView) a.getListAdapter().getView(pos, null, a.getListView()).findViewById(id)).getText().toString();
	}

	private static Intent click(ListActivity a, int pos) {
		// clickRow fires the item click through the list's own listener.
		clickRow(a.getListView(), pos);
		return shadowOf(a).getNextStartedActivity();
	}

	private static Intent press(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private static Intent back(Activity a) {
		// Calls onKeyDown directly, so only the activity's own back handling runs; the result is
		// the intent it started, or null.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return shadowOf(a).getNextStartedActivity();
	}

	private static void assertIntent(Intent in, String action, String uri) {
		assertEquals(action, in.getAction());
		assertEquals(uri, in.getDataString());
	}
}
