package jp.co.dratenix.r_ac;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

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

	/**
	 * Waits until no screen's worker thread runs, then hands their answers to the screens. The first
	 * pause lets a thread just started enter its run method.
	 */
	protected static void awaitWorkers() {
		long end = System.currentTimeMillis() + 15000;
		do {
			if (System.currentTimeMillis() > end) {
				fail("a worker thread still runs");
			}
			LockSupport.parkNanos(50_000_000);
		} while (Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(
				f -> f.getClassName().matches("jp\\.co\\.dratenix\\.r_ac\\.(activity|list)\\..*") && f.getMethodName().equals("run"))));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses back on the wait dialog, as a user who stops waiting. */
	protected static void cancelWait() {
		Dialog wait = ShadowDialog.getLatestDialog();
		wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		wait.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Points the app at a port that leaves each request unanswered until failHeld. */
	protected static ServerSocket holdRequests() throws IOException {
		ServerSocket hold = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		System.setProperty("r_ac.api_url", "http://127.0.0.1:" + hold.getLocalPort() + "/");
		return hold;
	}

	/** Fails the held requests, lets the screens answer, then points the app back at the stand-in. */
	protected void failHeld(ServerSocket hold) throws IOException {
		hold.close();
		awaitWorkers();
		System.setProperty("r_ac.api_url", server.url());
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
