package jp.co.dratenix.r_ac;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.stub.ApiServer;

/**
 * Base of the app's tests: a fresh API stand-in for each test, and waits for the screens'
 * worker threads to hand their answer to the main looper.
 */
public abstract class AppTest {

	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stores what LoginActivity and SelectClinicActivity leave for a logged-in user. */
	protected static void loginAs(int userId, int branchId) {
		PreferencesAccess.writeInt(app(), "clinicid", 119);
		PreferencesAccess.writeInt(app(), "branchid", branchId);
		PreferencesAccess.writeInt(app(), "userid", userId);
		PreferencesAccess.writeInt(app(), "status", 1);
	}

	/** Creates, starts and resumes the screen, then waits for its first load. */
	protected static <T extends Activity> T open(Class<T> screen) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		settle();
		return activity;
	}

	/** Runs the main looper until no wait dialog is showing. */
	protected static void settle() {
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (!(dialog instanceof ProgressDialog) || !dialog.isShowing()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
		fail("the wait dialog is still showing");
	}

	/** The message of the newest alert dialog, or null where none shows. */
	protected static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Chooses the list's row as a tap would. */
	protected static void clickRow(ListView lv, int pos) {
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String str(int id) {
		return app().getString(id);
	}
}
