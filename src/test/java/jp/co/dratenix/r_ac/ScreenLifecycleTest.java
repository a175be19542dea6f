/*
 * Starts each listed screen while its requests are held at the server. The screen is then either
 * recreated or closed before the held requests fail. A recreated screen must end with the
 * connection-error alert. A closed one must leave a wait dialog as the latest dialog, which means
 * no error alert came after it.
 */
package jp.co.dratenix.r_ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.dratenix.r_ac.activity.*;

@RunWith(RobolectricTestRunner.class)
public class ScreenLifecycleTest extends AppTest {

	@Test
	public void aScreenRotatedWhileItLoadsShowsOnlyItsOwnResult() throws Exception {
		loginAs(1001, 1);
		for (Class<? extends Activity> c : List.of(EtcActivity.class, ExEtcActivity.class, SelectClinicActivity.class,
				ShopListActivity.class, ReserveListActivity.class, ScheduleActivity.class, NewsListActivity.class,
				PaymentAccountHistActivity.class)) {
			ServerSocket hold = holdRequests();
			Robolectric.buildActivity(c).setup().recreate();
			failHeld(hold);
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c.getSimpleName(), str(R.string.err_connect), alertMessage());
			// The alert is dismissed so the next screen's check does not read it.
			alert.dismiss();
		}
	}

	@Test
	public void aScreenLeftWhileItLoadsShowsNothingWhenTheLoadFails() throws Exception {
		loginAs(1001, 1);
		for (Class<? extends Activity> c : List.of(MainActivity.class, BarcodeActivity.class, ReserveListActivity.class,
				ScheduleActivity.class, MyClinicActivity.class, EtcActivity.class, ExEtcActivity.class,
				SelectClinicActivity.class, ShopListActivity.class, NewsListActivity.class, PaymentAccountHistActivity.class)) {
			ServerSocket hold = holdRequests();
			Robolectric.buildActivity(c).setup().pause().stop().destroy();
			failHeld(hold);
			// If the latest dialog is still a ProgressDialog, the failed load added no alert.
			assertTrue(c.getSimpleName(), ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		}
	}
}
