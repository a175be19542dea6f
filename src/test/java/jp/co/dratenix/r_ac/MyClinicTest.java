/*
 * Exercises the my-clinic list: its rows with unread badges, the title-menu popup with add,
 * delete, edit and logout, and the add and delete screens. Those screens finish with result code
 * 1, which makes the list reload. Results are fed back with receiveResult or onActivityResult.
 * waitReload then spins the main looper until the wait dialog has gone, because the reload's alert
 * lies over it. rows() renders each row as "name badge" text, so a whole list compares as one
 * string.
 */
package jp.co.dratenix.r_ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.dratenix.r_ac.activity.BarcodeActivity;
import jp.co.dratenix.r_ac.activity.MainActivity;
import jp.co.dratenix.r_ac.activity.MyClinicActivity;
import jp.co.dratenix.r_ac.activity.MyClinicAddActivity;
import jp.co.dratenix.r_ac.activity.MyClinicDeleteActivity;
import jp.co.dratenix.r_ac.activity.MyEditActivity;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.PreferencesAccess;

@RunWith(RobolectricTestRunner.class)
public class MyClinicTest extends AppTest {

	@Test
	public void listShowsClinicsWithBadgesAndChoosingOneOpensTheCard() {
		loginAs(1003, 1);
		MyClinicActivity a = open(MyClinicActivity.class);

		assertEquals(str(R.string.myclinic), ((TextView) a.findViewById(R.id.title)).getText().toString());
		// Only two badges show, 1 and 4, and sum_badge is their total, 5.
		assertEquals("[青葉クリニック 1, あさひ内科, ドラテニクス皮膚科クリニック 4]", rows(a));
		assertEquals(5, PreferencesAccess.readInt(app(), "sum_badge"));
		clickRow(a.getListView(), 0);
		// Choosing a row stores that clinic's id, name and own badge count, then opens the barcode
		// card.
		assertEquals(120, PreferencesAccess.readInt(app(), "clinicid"));
		assertEquals("青葉クリニック", PreferencesAccess.readStr(app(), "clinicname"));
		assertEquals(1, PreferencesAccess.readInt(app(), "badge"));
		assertEquals(BarcodeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// the popup's rows, then edit's result
		assertEquals(str(R.string.add_myclinic), title(popupRow(a, 0)));
		assertEquals(str(R.string.del_myclinic), title(popupRow(a, 1)));
		// The popup rows are, in order, add, delete, edit and logout. popupRow opens the popup
		// again for each call.
		assertEquals(str(R.string.logout), title(popupRow(a, 3)));
		View edit = popupRow(a, 2);
		assertEquals(str(R.string.edit), title(edit));
		edit.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MyEditActivity.class.getName(), i.getComponent().getClassName());
		// Result code 1 from the edit screen makes the list reload and show the edit success
		// message.
		shadowOf(a).receiveResult(i, 1, null);
		waitReload();
		assertEquals(str(R.string.msg_edit_success), alertMessage());

		// logout asks, then stores status 0 and opens the title screen
		popupRow(a, 3).performClick();
		assertEquals(str(R.string.msg_logout), alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, PreferencesAccess.readInt(app(), "status"));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void listWithoutClinicsOrServerShowsItsAlertOnce() {
		loginAs(1002, 1);
		// Removing clinic 119 for user 1002 directly on the server leaves that user's list empty,
		// as the count below shows. reload_flg is set before launch and is 0 afterwards.
		assertEquals("OK", new DBA().delMyClinic(1002, 119).optString("ret"));
		PreferencesAccess.writeInt(app(), "reload_flg", 1);
		MyClinicActivity a = Robolectric.buildActivity(MyClinicActivity.class).setup().get();
		awaitWorkers();
		assertEquals(0, a.getListAdapter().getCount());
		assertEquals(str(R.string.no_myclinic), alertMessage());
		// Apart from wait dialogs, only one dialog was shown, so the no-clinic alert appears once.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count());
		assertEquals(0, PreferencesAccess.readInt(app(), "reload_flg"));

		server.stop();
		open(MyClinicActivity.class);
		assertEquals(str(R.string.err_connect), alertMessage());
	}

	@Test
	public void aCancelledFailedLoadShowsNothingAndTheNextReloadShowsTheList() throws Exception {
		loginAs(1003, 1);
		ServerSocket hold = holdRequests();
		// The first load is cancelled while its requests are held, and then they fail. No alert
		// follows, and a later onActivityResult with code 1 still loads the list.
		MyClinicActivity a = Robolectric.buildActivity(MyClinicActivity.class).setup().get();
		cancelWait();
		failHeld(hold);
		assertEquals(null, alertMessage());
		a.onActivityResult(1, 1, null);
		waitReload();
		assertEquals("[青葉クリニック 1, あさひ内科, ドラテニクス皮膚科クリニック 4]", rows(a));
	}

	@Test
	public void addFromThePopupAddsTheClinicAndReloadsTheList() {
		loginAs(1003, 1);
		MyClinicActivity a = open(MyClinicActivity.class);
		popupRow(a, 0).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		MyClinicAddActivity add = Robolectric.buildActivity(MyClinicAddActivity.class, i).setup().get();
		View btn = add.findViewById(R.id.addBtn);
		EditText id = add.findViewById(R.id.clinicIdEdit);

		// The empty-id alert is read without settle(), so it shows before any request is sent.
		btn.performClick();
		assertEquals(str(R.string.err_empty), alertMessage());
		// An id the server does not know (999) gives err_getinfo once the request is answered.
		id.setText("999");
		btn.performClick();
		settle();
		assertEquals(str(R.string.err_getinfo), alertMessage());
		id.setText("121");
		btn.performClick();
		settle();
		// Clinic 121 is accepted: the add screen sets result 1 and finishes.
		assertEquals(1, shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());

		shadowOf(a).receiveResult(i, 1, null);
		waitReload();
		// The added さくら歯科 shows no badge, so the badge total stays 5.
		assertEquals("[青葉クリニック 1, あさひ内科, さくら歯科, ドラテニクス皮膚科クリニック 4]", rows(a));
		assertEquals(5, PreferencesAccess.readInt(app(), "sum_badge"));
		assertEquals(str(R.string.msg_add_success), alertMessage());
	}

	@Test
	public void deleteFromThePopupRemovesTheClinicAndReloadsTheList() {
		loginAs(1001, 1);
		MyClinicActivity a = open(MyClinicActivity.class);
		popupRow(a, 1).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MyClinicDeleteActivity.class.getName(), i.getComponent().getClassName());
		// The delete screen gets the current list as the serializable extra "clinic_list" and
		// shows two rows for user 1001.
		assertNotNull(i.getSerializableExtra("clinic_list"));
		MyClinicDeleteActivity del = Robolectric.buildActivity(MyClinicDeleteActivity.class, i).setup().get();
		assertEquals("[青葉クリニック 1, ドラテニクス皮膚科クリニック 3]", rows(del));

		clickRow(del.getListView(), 0);
		// The confirmation message is built from the clinic's name.
		assertEquals("青葉クリニックを削除しますか？", alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(1, shadowOf(del).getResultCode());
		assertTrue(del.isFinishing());

		shadowOf(a).receiveResult(i, 1, null);
		waitReload();
		assertEquals("[ドラテニクス皮膚科クリニック 3]", rows(a));
		assertEquals(str(R.string.msg_del_success), alertMessage());
	}

	/** Opens the title menu and gives its row at pos. */
	private static View popupRow(MyClinicActivity a, int pos) {
		a.findViewById(R.id.titleMenuBtn).performClick();
		PopupWindow popup = shadowOf((Application) app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup rows = (ViewGroup) popup.getContentView();
		// Exactly four rows are required, which keeps the positions used by the tests meaningful.
		assertEquals(4, rows.getChildCount());
		return rows.getChildAt(pos);
	}

	private static String title(View row) {
		return ((TextView) row.findViewById(R.id.popup_title)).getText().toString();
	}

	/** Each row's name, and its badge where shown. */
	private static String rows(ListActivity a) {
		ListView lv = a.getListView();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			TextView badge = row.findViewById(R.id.clinic_badge);
			// Badge text is added only when the badge is VISIBLE, so a hidden badge leaves just
			// the name.
			out.add(((TextView) row.findViewById(R.id.clinic_name)).getText()
					+ (badge.getVisibility() == View.VISIBLE ? " " + badge.getText() : ""));
		}
		return out.toString();
	}

	/** Waits out a reload whose wait dialog lies under an alert, which settle() does not see. */
	private static void waitReload() {
		// The wait is capped at 15 seconds. Each round idles the main looper, checks for a showing
		// ProgressDialog, then parks for 20 ms so the background work can move on.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())) {
				return;
			}
			assertTrue("the wait dialog is still showing", System.currentTimeMillis() < end);
			LockSupport.parkNanos(20_000_000);
		}
	}
}
