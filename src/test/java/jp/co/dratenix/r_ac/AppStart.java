/*
 * Runs the app once under Robolectric against a local ApiServer and prints what the title screen
 * shows. MainActivity is launched, then the main looper is drained in 20 ms steps until an alert
 * dialog appears or 15 seconds pass. Every visible non-empty text on the window is printed,
 * followed by the dialog's title and message if one is showing. Nothing is asserted, and the
 * server is stopped in finally even when launching fails.
 */
package jp.co.dratenix.r_ac;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dratenix.r_ac.activity.MainActivity;
import jp.co.dratenix.r_ac.stub.ApiServer;

/**
 * Starts the app as its host would (README: mvn -B -q -Pstart test): the API stand-in on a free
 * port of 127.0.0.1, r_ac.api_url pointed at it, MainActivity launched under Robolectric, and the
 * title screen's texts and dialogs printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start();
		try {
			System.out.println("API stand-in: " + server.url());
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Real sleeps are needed because the answer arrives from another thread and is posted
			// to the main looper later; a single idle() would return before it comes.
			long end = System.currentTimeMillis() + 15000;
			while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			System.out.println("== title screen ==");
			print(activity.getWindow().getDecorView());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog ==");
				System.out.println(shadowOf(dialog).getTitle());
				System.out.println(shadowOf(dialog).getMessage());
			}
		} finally {
			server.stop();
		}
	}

	private static void print(View view) {
		// Returning here skips the whole subtree, so texts inside an INVISIBLE or GONE container
		// are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
