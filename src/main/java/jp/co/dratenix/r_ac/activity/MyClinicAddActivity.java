/*
 * Screen where the user adds one clinic to their list by typing its numeric ID. A click on the add
 * button checks the field, shows a spinner and starts a worker thread whose run() sends the
 * request through DBA. run() stores the reply in mJsonRet and posts an empty message to handler,
 * which runs on the main thread, closes the spinner and then either finishes with result code 1 or
 * shows an error dialog. onClick must set mClinicId before the thread starts, because run() reads
 * it from the field.
 */
package jp.co.dratenix.r_ac.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.ActivityBase;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.PreferencesAccess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * マイクリニック追加
 */
public class MyClinicAddActivity extends ActivityBase implements View.OnClickListener, Runnable {

	/**
	 * Written by run() on the worker thread and read by handler after the message arrives. Null
	 * means DBA.post caught a failure.
	 */
	private JSONObject mJsonRet;
	private ProgressDialog mWaitDialog;
	/**
	 * A new thread is created on each click; onDestroy drops the reference only once the thread
	 * has ended.
	 */
	private Thread mThread;
	private Resources res;
	// 追加するクリニックID
	private int mClinicId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_myclinic_add);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

		// タイトルバーにタイトルを表示
		TextView rViewTitle = (TextView) findViewById(R.id.title);
		rViewTitle.setText("マイクリニック追加");

		// 追加ボタン
		Button addBtn = (Button) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);

		// Cached for onClick and handler, which both run only after onCreate has returned.
		res = getResources();
	}

	@Override
	public void onClick(View v) {
		String text = ((EditText) findViewById(R.id.clinicIdEdit)).getText().toString();

		// 未入力チェック
		if ("".equals(text)) {
			alertDialog(res.getString(R.string.error), res.getString(R.string.err_empty));
			return;
		}
		// Kept in a field rather than passed along, because run() takes no arguments and reads it
		// from the other thread.
		mClinicId = Integer.parseInt(text);

		// 待ち画面の表示
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves every key, including back, to the dialog's default
				// handling.
				return false;
			}
		});
		mWaitDialog.show();

		// スレッドを開始
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void run() {
		// Read on the worker thread; a missing "userid" preference reads as 0.
		int userid = PreferencesAccess.readInt(this, "userid");

		try {
			Thread.sleep(10);
			DBA dba = new DBA();
			// Blocks until the server answers or DBA's ten-second timeouts expire.
			mJsonRet = dba.addMyClinic(userid, mClinicId);
		} catch (InterruptedException e) {
		}

		// ハンドラにメッセージを送信
		handler.sendEmptyMessage(0);
	}

	// ここからはHandlerメッセージ処理
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The reply can arrive after the user has left the screen; the early return skips all
			// dialog work in that case.
			if (isFinishing() || isDestroyed()) return;
			// 待ち画面の終了
			mWaitDialog.dismiss();
			mWaitDialog = null;

			try {
				// Null comes from DBA when the request or the JSON parse failed, so it is reported
				// as a connection error.
				if (mJsonRet == null) {
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
					return;
				}
				// A reply without a "ret" key throws here and goes to the catch below, which only
				// prints the trace.
				if ("OK".equals(mJsonRet.getString("ret"))) {
					// 追加成功(呼び出し元で一覧を再取得する)
					setResult(1);
					finish();
				} else {
					alertDialog(res.getString(R.string.err_getinfo_title), res.getString(R.string.err_getinfo));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mThread != null && !mThread.isAlive()) {
			mThread = null;
		}
		if (mJsonRet != null) {
			mJsonRet = null;
		}
	}

	// エラー表示（アラートダイアログ）
	private void alertDialog(String title, String message) {
		// The OK listener is empty, so tapping it just closes the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("OK", (dialog, which) -> { }).show();
	}
}
