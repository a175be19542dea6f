package jp.co.dratenix.r_ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
		assertEquals("新しいバージョンのアプリが公開されています。ストアから更新してください。", alertMessage());
	}

	@Test
	public void startWithTheServerStoppedShowsTheConnectionError() {
		server.stop();
		open(MainActivity.class);
		assertEquals(str(R.string.err_connect), alertMessage());
	}
}
