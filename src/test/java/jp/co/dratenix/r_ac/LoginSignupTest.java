/*
 * Drives the login and sign-up screens under Robolectric and checks three outcomes: what ends up
 * in the stored preferences, which alert shows and which screen starts next. fromTitle reaches
 * each screen through a title-screen button, so it gets the intent that screen really receives.
 * submit types into the form, clicks, waits, and returns and dismisses the alert, so every call
 * starts with no alert showing. cancelThenSubmit cancels a request that is still waiting before it
 * sends the form again. The server field stopped in one test is inherited from AppTest.
 */
package jp.co.dratenix.r_ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dratenix.r_ac.activity.LoginActivity;
import jp.co.dratenix.r_ac.activity.MainActivity;
import jp.co.dratenix.r_ac.activity.SelectClinicActivity;
import jp.co.dratenix.r_ac.activity.SendMailActivity;
import jp.co.dratenix.r_ac.common.PreferencesAccess;

@RunWith(RobolectricTestRunner.class)
public class LoginSignupTest extends AppTest {

	@Test
	public void loginStoresTheUserAndOpensClinicSelection() {
		LoginActivity login = fromTitle(R.id.titleBtnLogin, LoginActivity.class);
		// A null alert means the login went through, so the checks below read what the login
		// stored.
		assertNull(submit(login, R.id.titleBtnLogin, "taro@example.com", "pass1234"));

		assertEquals(1001, PreferencesAccess.readInt(app(), "userid"));
		// After a login, both userid and select_userid hold the same user id.
		assertEquals(1001, PreferencesAccess.readInt(app(), "select_userid"));
		assertEquals(1, PreferencesAccess.readInt(app(), "status"));
		assertEquals("taro@example.com", PreferencesAccess.readStr(app(), "mail"));
		assertEquals("pass1234", PreferencesAccess.readStr(app(), "pass"));
		assertEquals(3, PreferencesAccess.readInt(app(), "badge")); // news 1, 2, 4 unseen
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SelectClinicActivity.class.getName(), next.getComponent().getClassName());
		SelectClinicActivity select = Robolectric.buildActivity(SelectClinicActivity.class, next).setup().get();
		settle();
		// The clinic list fills after setup, so settle() runs before the test counts its two rows.
		assertEquals(2, select.getListAdapter().getCount());
	}

	@Test
	public void loginRefusesEmptyFieldsWrongPasswordsAndNoServer() {
		LoginActivity login = fromTitle(R.id.titleBtnLogin, LoginActivity.class);
		int b = R.id.titleBtnLogin;
		// Each case is refused with an alert and nothing is stored. An empty mail or an empty
		// password gives err_empty, and a wrong password gives err_login.
		assertEquals(str(R.string.err_empty), submit(login, b, "", "pass1234"));
		assertEquals(str(R.string.err_empty), submit(login, b, "taro@example.com", ""));
		assertEquals(str(R.string.err_login), submit(login, b, "taro@example.com", "pass9999"));
		// After the refusals status is still 0 and no screen has been started.
		assertEquals(0, PreferencesAccess.readInt(app(), "status"));
		assertNull(shadowOf(login).getNextStartedActivity());
		// The same valid credentials that succeed elsewhere give err_connect once the server is
		// down.
		server.stop();
		assertEquals(str(R.string.err_connect), submit(login, b, "taro@example.com", "pass1234"));
	}

	@Test
	public void loginScreenOpensNotificationSettingsAndThePasswordPage() {
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.forgottenPasswordBtn).performClick();
		Intent web = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The forgotten-password button starts a view intent on a fixed URL that carries clinic
		// 119 and branch 1.
		assertEquals("https://booking.example/reserve/router/user/resend_pass/form?app_flg=1&clinic_id=119&branch_id=1",
				web.getDataString());
		login.findViewById(R.id.pushConfigBtn).performClick();
		Intent settings = shadowOf(login).getNextStartedActivity();
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
		assertEquals("jp.co.dratenix.r_ac", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void signupRecordsANewMailOnce() {
		SendMailActivity signup = fromTitle(R.id.titleBtnRegist, SendMailActivity.class);
		// The sign-up form has no password field, so these calls pass null and send() leaves the
		// password box alone.
		assertEquals(str(R.string.err_empty), submit(signup, R.id.sendMail, "", null));
		assertNull(submit(signup, R.id.sendMail, "new@example.com", null));
		// A second sign-up with the same mail is refused, and the screen shows err_login for that
		// refusal.
		assertEquals(str(R.string.err_login), submit(signup, R.id.sendMail, "new@example.com", null));
	}

	@Test
	public void aCancelledLoginOrSignupShowsNothingAndTheNextTryRuns() throws Exception {
		LoginActivity login = fromTitle(R.id.titleBtnLogin, LoginActivity.class);
		cancelThenSubmit(login, R.id.titleBtnLogin, "taro@example.com", "pass1234");
		assertEquals(SelectClinicActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		SendMailActivity signup = fromTitle(R.id.titleBtnRegist, SendMailActivity.class);
		cancelThenSubmit(signup, R.id.sendMail, "new@example.com", null);
		// The cancelled sign-up was followed by a successful one, so one more try with the same
		// mail is refused.
		assertEquals(str(R.string.err_login), submit(signup, R.id.sendMail, "new@example.com", null));
	}

	/** Sends the form and cancels the wait: nothing may follow. Then sends it again. */
	private void cancelThenSubmit(Activity a, int button, String mail, String pwd) throws Exception {
		// The requests are held, so the wait can be cancelled before any answer comes back.
		// failHeld then makes the held request fail, and the checks show that this failure shows
		// no alert and starts no screen.
		ServerSocket hold = holdRequests();
		send(a, button, mail, pwd);
		cancelWait();
		failHeld(hold);
		assertNull(alertMessage());
		assertNull(shadowOf(a).getNextStartedActivity());
		// The repeat must succeed, which shows that the cancelled try left the screen usable.
		assertNull(submit(a, button, mail, pwd));
	}

	/** Opens the title screen, clicks one of its buttons and opens the screen that it starts. */
	private static <T extends Activity> T fromTitle(int button, Class<T> screen) {
		MainActivity title = open(MainActivity.class);
		title.findViewById(button).performClick();
		Intent next = shadowOf(title).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// The screen is built from the intent the title screen started, so any extras in that
		// intent reach it.
		T activity = Robolectric.buildActivity(screen, next).setup().get();
		settle();
		return activity;
	}

	/** Types the fields, clicks the button, waits, and closes and gives the alert shown, or null. */
	private static String submit(Activity a, int button, String mail, String pwd) {
		send(a, button, mail, pwd);
		settle();
		String message = alertMessage();
		if (message != null) {
			// The alert is dismissed so that it no longer shows when the next submit reads the
			// alerts.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		return message;
	}

	private static void send(Activity a, int button, String mail, String pwd) {
		((TextView) a.findViewById(R.id.editTextMail)).setText(mail);
		// A null pwd marks a form without a password field.
		if (pwd != null) {
			((TextView) a.findViewById(R.id.editTextPwd)).setText(pwd);
		}
		a.findViewById(button).performClick();
	}
}
