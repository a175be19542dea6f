/*
 * Checks the title screen's start-up: the version text, the "default" notification channel, a
 * stored regid and the server's update announcement. It also checks the prompt shown when
 * notifications are off, and where the login button leads depending on the stored login state.
 * launch() runs only onCreate, so one test can start several fresh instances and see how each
 * reacts to the stored flags.
 */
package jp.co.dratenix.r_ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dratenix.r_ac.activity.BarcodeActivity;
import jp.co.dratenix.r_ac.activity.LoginActivity;
import jp.co.dratenix.r_ac.activity.MainActivity;
import jp.co.dratenix.r_ac.common.PreferencesAccess;

@RunWith(RobolectricTestRunner.class)
public class TitleScreenTest extends AppTest {

	@Test
	public void startShowsVersionChannelTokenAndAnnouncement() {
		MainActivity activity = open(MainActivity.class);

		assertEquals("version:1.2.0.1", ((TextView) activity.findViewById(R.id.version)).getText().toString());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel("default"));
		assertFalse(PreferencesAccess.readStr(app(), "regid").isEmpty());
		// The announcement reaches the title screen as an alert.
		assertEquals("新しいバージョンのアプリが公開されています。ストアから更新してください。", alertMessage());
	}

	@Test
	public void startWithTheServerStoppedShowsTheConnectionError() {
		server.stop();
		open(MainActivity.class);
		assertEquals(str(R.string.err_connect), alertMessage());
	}

	@Test
	public void firstLaunchWithNotificationsOffAsksOnce() {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(nm).setNotificationsEnabled(false);
		MainActivity first = launch();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.notification_check), alertMessage());
		// Declining closes the prompt, starts nothing and leaves the title screen open.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertNull(shadowOf(first).getNextStartedActivity());
		assertFalse(first.isFinishing());

		launch(); // asked once already
		PreferencesAccess.writeInt(app(), "has_logged_in_flg", 0);
		PreferencesAccess.writeInt(app(), "status", 1);
		launch(); // logged in
		// Neither of the two launches above made a new dialog, so the latest dialog is still the
		// first prompt.
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());

		// With has_logged_in_flg and status both 0, a launch asks again. Accepting opens this
		// app's notification settings.
		PreferencesAccess.writeInt(app(), "status", 0);
		MainActivity again = launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(again).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals("jp.co.dratenix.r_ac", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void loginButtonSkipsToTheBarcodeOnlyWhenFullyLoggedIn() {
		MainActivity activity = open(MainActivity.class);
		View login = activity.findViewById(R.id.titleBtnLogin);
		// The login button leads to the login screen unless status is 1 and a branch has been
		// chosen.
		loginAs(1001, 0); // no branch chosen
		login.performClick();
		assertEquals(LoginActivity.class.getName(), next(activity));
		loginAs(1001, 1);
		PreferencesAccess.writeInt(app(), "status", 0);
		login.performClick();
		assertEquals(LoginActivity.class.getName(), next(activity));
		loginAs(1001, 1);
		login.performClick();
		assertEquals(BarcodeActivity.class.getName(), next(activity));
	}

	private static MainActivity launch() {
		// Only create() runs, not start or resume.
		return Robolectric.buildActivity(MainActivity.class).create().get();
	}

	private static String next(MainActivity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}
}
