/*
 * Collects a mail address and, when it is not empty, calls the signup API on a worker thread while
 * a spinner dialog is shown. The worker stores the reply in mJsonRet and posts an empty message.
 * The handler then closes the spinner and shows an error alert when there is no reply or its "ret"
 * is not "OK"; a successful reply shows nothing. mCancelFlg is shared by the dialog's key
 * listener, the worker and the handler: once Back or Search sets it, the worker skips the call and
 * the handler ignores the result.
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
import android.widget.TextView;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.ActivityBase;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.PreferencesAccess;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMailActivity extends ActivityBase implements View.OnClickListener, Runnable {

	/**
	 * Written on the worker thread and read by the handler after the message arrives; null is
	 * reported as a connection error.
	 */
	private JSONObject mJsonRet = null;
	private ProgressDialog mWaitDialog;
	private Thread mThread;
	/**
	 * Set on the UI thread by the key listener, and read by the worker before the call and by the
	 * handler after it.
	 */
	private boolean mCancelFlg = false;
	private Button mSendMailBtn;

	//JSON取得後のイベント
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The worker can finish after the user has left, so once the activity is closing or
			// gone no dialog is touched or shown.
			if (isFinishing() || isDestroyed()) return;
			//プログレスバーを閉じる
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			// A cancelled send leaves its reply unread; the next send clears the flag.
			if (mCancelFlg) return;
			try {
				if (mJsonRet == null) {
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
					return;
				}
				// getString throws when "ret" is absent; that JSONException is only logged, so no
				// alert appears in that case.
				if (!"OK".equals(mJsonRet.getString("ret"))) {
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_login));
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Assigned at the end of onCreate; the handler and onClick read it, so they depend on onCreate
	 * having run.
	 */
	private Resources res;

	// Called when the activity is first created.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_send_mail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText(R.string.login);
		mSendMailBtn = (Button) findViewById(R.id.sendMail);
		mSendMailBtn.setOnClickListener(this);
		res = getResources();
	}

	@Override
	public void onClick(View v) {
		// Only an empty field is rejected here; run() reads the text again from the view rather
		// than receiving this value.
		if (v.getId() == R.id.sendMail) {
			TextView text = (TextView) findViewById(R.id.editTextMail);
			String mail = text.getText().toString();
			if (!"".equals(mail)) {
				send_api_signup_account();
			} else {
				alertDialog(res.getString(R.string.error), res.getString(R.string.err_empty));
			}
		}
	}
	/**
	 * サインアップAPIを別スレッドで呼び出す
	 */
	private void send_api_signup_account() {
		Resources res = getResources();
		mCancelFlg = false;
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode
						|| KeyEvent.KEYCODE_BACK == keyCode) {
					// Back or Search skips the request, or drops its reply if it was already sent.
					// Returning false keeps the dialog's normal key handling.
					mCancelFlg = true;
					return false;
				}
				return false;
			}
		});
		mWaitDialog.show();
		// run() executes on this new thread and reports back only through
		// handler.sendEmptyMessage.
		mThread = new Thread(this);
		mThread.start();
	}

	public void run() {
		// The clinic id comes from the preferences key "clinicid" and is sent together with the
		// address.
		int clinic_id = PreferencesAccess.readInt(this, "clinicid");

		// An interrupt during the sleep skips the call, leaving mJsonRet unchanged, but the
		// message below is still posted.
		try {
			// Checked only once; a cancel after this point lets the call finish, and the handler
			// then drops the reply.
			if (!mCancelFlg) {
				Thread.sleep(10);
				TextView text = (TextView) findViewById(R.id.editTextMail);
				String mail = text.getText().toString();
				DBA dba = new DBA();
				mJsonRet = dba.signupAccount(clinic_id, 1, mail);
			}
		} catch (InterruptedException e) {
		}
		// Posted on every path (called, skipped or interrupted), so the handler always runs and
		// closes the spinner.
		handler.sendEmptyMessage(0);
	}

	/**
	 * One-button alert; the empty OK listener leaves closing the dialog to its default behaviour.
	 */
	private void alertDialog(String title, String message) {
		new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton("OK", (dialog, which) -> {
        })
        .show();
	}
}
