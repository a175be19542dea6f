/*
 * Shows the title screen and decides where the user goes next, fetching server data on a worker
 * thread. On creation it stores a fixed clinic id and name in preferences, creates the push
 * channel, saves the Firebase token in the background, and may ask once for notification
 * permission. onResume (until an announcement has been shown) and checkClinic both start a thread
 * with this activity as its Runnable, setting mPostType first so run() knows which DBA call to
 * make. run() leaves the reply in mJsonRet and posts an empty message, and the handler reads it on
 * the UI thread. mCancelFlg, mPostType and mJsonRet are shared between the two threads.
 */
package jp.co.dratenix.r_ac.activity;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.ActivityBase;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.common.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActivityBase implements View.OnClickListener,Runnable {

	private Button mRegistBtn;
	private Button mLoginBtn;
	private JSONObject mJsonRet = null;
	private Resources res;
	private ProgressDialog mWaitDialog;
	/**
	 * Filled from the "clinicid" preference at the start of every run(), so it always reflects the
	 * value written in onCreate unless something overwrote it.
	 */
	private int mClinicId;
	private boolean mCancelFlg = false;
	private int mPostType = 0;// 0:タイトル情報取得 / 1:全データ取得
	private Thread mThread;
	private Context context;
	/**
	 * Becomes true only after an announcement with ret "MSG" is shown; while false, every onResume
	 * fetches the announcement again.
	 */
	private boolean mIsDisplayed = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 暫定でclinicIdを設定し、会社情報も仮で設定します
		PreferencesAccess.writeInt(getApplicationContext(), "clinicid", 119);
		PreferencesAccess.writeStr(getApplicationContext(), "clinicname",getResources().getString(R.string.app_title));

		// タイトル部分表示
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_main);
		setTitle("");

		mRegistBtn = (Button) findViewById(R.id.titleBtnRegist);
		mRegistBtn.setOnClickListener(this);
		mLoginBtn = (Button) findViewById(R.id.titleBtnLogin);
		mLoginBtn.setOnClickListener(this);

		TextView rView = (TextView) findViewById(R.id.version);
		String version = "version:" + Util.getVersionName(this);
		rView.setText(version);

		res = getResources();

		initChannel();

		// Kept for the dialog lambdas and for run(), which uses it on the worker thread to read
		// the package version.
		context = this;

		registerInBackground();

		int status = PreferencesAccess.readInt(this, "status");
		int has_logged_in_flg = PreferencesAccess.readInt(this, "has_logged_in_flg");

		// Reports false if the app is disabled or any of its channels is blocked, as worked out in
		// areNotificationsEnabled.
		Boolean notificationsEnabled = areNotificationsEnabled(context);

		// AndroidのアプリがNotificationを許可してない場合はログイン前の初回起動時に許可するか聞くダイアログを表示する
		if(status <= 0 && has_logged_in_flg <= 0 && !notificationsEnabled){
			new AlertDialog.Builder(this)
					.setTitle(res.getString(R.string.notification))
					.setMessage(res.getString(R.string.notification_check))
					.setPositiveButton("はい",
							(dialog, which) -> {
								// 通知の設定画面を開き許可出来るようにする
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
										.putExtra("app_package", context.getPackageName())
										.putExtra("app_uid", context.getApplicationInfo().uid)
										.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
								startActivity(intent);
								// The title screen is closed once the notification settings screen
								// has been opened.
								finish();
							}
					).setNegativeButton("いいえ",
							(dialog, which) -> {
							}
					).show();
			// Written as soon as the dialog is shown, whatever the answer, so later launches skip
			// the question.
			PreferencesAccess.writeInt(getApplicationContext(), "has_logged_in_flg", 1);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on first display and on every return to this screen until an "MSG" announcement has
		// been shown.
		if (!mIsDisplayed) { //タイトル情報を読み込んでいない場合タイトル情報を取得する
			Resources res = getResources();

			// 待ち画面の設定
			mCancelFlg = false;
			mWaitDialog = new ProgressDialog(this);
			mWaitDialog.setMessage(res.getString(R.string.msg_wait));
			mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Returning false in both branches lets the dialog handle the key as usual; the flag
			// only makes the handler discard the result, since the worker is not stopped.
			mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
					// Searchボタンが押された場合とBackキーが押された場合は、処理をキャンセルする
					if (KeyEvent.KEYCODE_SEARCH == keyCode
								|| KeyEvent.KEYCODE_BACK == keyCode) {
						mCancelFlg = true;
						return false;
					}

					return false;
				}

			});

			// 待ち画面の表示
			mWaitDialog.show();

			// スレッドを開始
			mThread = new Thread(this);
			// Set before start() so the new thread is sure to see type 0 (announcement).
			mPostType = 0;
			mThread.start();
		}
	}

	/**
	 * Same wait-dialog and thread setup as onResume, but with post type 1, so the handler sends
	 * the user to the barcode or clinic-selection screen.
	 */
	public void checkClinic() {
		Resources res = getResources();

		// 待ち画面の設定
		mCancelFlg = false;
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
				// Searchボタンが押された場合とBackキーが押された場合は、処理をキャンセルする
				if (KeyEvent.KEYCODE_SEARCH == keyCode
							|| KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;
					return false;
				}

				return false;
			}

		});

		// 待ち画面の表示
		mWaitDialog.show();

		// スレッドを開始
		mThread = new Thread(this);
		mPostType = 1;
		mThread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onClick(View view) {
		Intent intent;

		if (view == mLoginBtn) {
			// ログインボタン押下時の処理
			int status = PreferencesAccess.readInt(this,"status");
			int clinic_id = PreferencesAccess.readInt(this,"clinicid");
			int branch_id = PreferencesAccess.readInt(this,"branchid");
			int user_id = PreferencesAccess.readInt(this,"userid");

			// 既にログインしていたらバーコード画面に遷移
			if (clinic_id > 0 && branch_id > 0 && status == 1 && user_id > 0 ) {
				// Replaces the clinic name written in onCreate (app_title) with app_name before
				// opening the barcode screen.
				String clinicname = getResources().getString(R.string.app_name);
				PreferencesAccess.writeStr(this, "clinicname",clinicname);

				intent = new Intent(MainActivity.this,	BarcodeActivity.class);
			} else {
				intent = new Intent(MainActivity.this,	LoginActivity.class);
			}
			startActivity(intent);
		} else if (view == mRegistBtn) {
			// 新規登録ボタン押下時の処理
			intent = new Intent(MainActivity.this, SendMailActivity.class);
			startActivity(intent);
		}
	}

	// FirebaseのトークンをregidとしてPreferencesに保存する
	private void registerInBackground() {
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						// On failure any earlier "regid" value is left untouched.
						if (!task.isSuccessful()) {
							return;
						}
						String token = task.getResult();
						PreferencesAccess.writeStr(MainActivity.this, "regid", token);
					}
				});
	}

	@Override
	public void run() {
		mClinicId = PreferencesAccess.readInt(getApplicationContext(),"clinicid");
		try {
			// Cancellation is checked only here, before the request; a cancel during the request
			// is handled by the handler dropping the result.
			if (mCancelFlg == false) {
				Thread.sleep(10);
				DBA dba = new DBA();
				if(mPostType == 0){
					// アプリのバージョンを取得してタイトル情報取得
					try {
						PackageInfo packageInfo = null;
						packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
						String versionName = packageInfo.versionName;
						mJsonRet = dba.getAnnounce(mClinicId,versionName);
					}catch (Exception e){
						// Any failure while reading the version or calling the server is
						// swallowed, and mJsonRet keeps whatever it held before.
						e.getStackTrace();
					}
				}else if(mPostType == 1){
					// 対象クリニックの全情報取得
					mJsonRet = dba.getAllClinic(mClinicId);
				}
			}
		} catch (InterruptedException e) {
		}

		// ハンドラにメッセージを送信
		handler.sendEmptyMessage(0);
	}

	// ここからはHandlerメッセージ処理
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing() || isDestroyed()) return;
			// 待ち画面の終了
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			// キャンセルされた取得の結果は使わない
			if (mCancelFlg) return;

			try {
				// A null reply or ret "NG" both give the same connection error.
				if (mJsonRet == null) {
					alertDialog(res.getString(R.string.error),res.getString(R.string.err_connect));
					return;
				} else {
					// A reply without "ret" throws JSONException, which is caught below and only
					// printed.
					String ret = mJsonRet.getString("ret");
					if("NG".equals(ret)){
						alertDialog(res.getString(R.string.error),res.getString(R.string.err_connect));
						return;
					}
				}

				System.out.println("postType:" + mPostType);
				if (mPostType == 0 ) {
					String ret = mJsonRet.getString("ret");
					// Any ret other than "MSG" shows nothing and leaves mIsDisplayed false.
					if ("MSG".equals(ret) ) {
						mIsDisplayed = true;
						JSONObject data = mJsonRet.getJSONObject("data");
						String title = data.getString("title");
						String message = data.getString("msg");
						alertDialog(title,message);
					}
				} else if (mPostType == 1) {
					// 対象クリニックの全情報取得
					Intent intent;
					JSONArray clinicInfo = mJsonRet.getJSONArray("clinic_list");
					// Exactly one clinic goes straight to the barcode screen; zero or several go
					// to the selection screen.
					if (1 == clinicInfo.length()) {
						intent = new Intent(MainActivity.this,BarcodeActivity.class);
					} else {
						intent = new Intent(MainActivity.this,SelectClinicActivity.class);
					}
					startActivity(intent);
					finish();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	// Push通知を受け取るためのチャネルを作成します
	public void initChannel() {
		// Notification channels exist only from API 26; older versions post without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// Android 8 (Oreo) 以上の場合は NotificationChannel を作成
			String channelId = "default";
			String channelName = "プッシュ通知";
			int channelImportance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel =
						new NotificationChannel(channelId, channelName, channelImportance);
			channel.enableLights(true); //通知時に点灯させるか
			channel.setLightColor(Color.WHITE); //通知時の点灯色
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			// Safe to repeat on each launch, since creating a channel whose id already exists does
			// not reset the user's settings for it.
			manager.createNotificationChannel(channel);
		}
	}

	// エラー表示（アラートダイアログ）
	private void alertDialog(final String title, final String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
					.setPositiveButton("OK", (dialog, which) -> { }).show();
	}

	// アプリがNotificationsを許可しているかのチェック処理
	public static boolean areNotificationsEnabled(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager
						= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (manager != null) {
				List<NotificationChannel> channels = manager.getNotificationChannels();
				for (NotificationChannel channel : channels) {
					if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
						return false;
					}
				}
			}
		}
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

}
