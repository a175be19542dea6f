/*
 * Lets the user change their stored mail address and, optionally, their password. onCreate fills
 * the mail field and caches the stored mail and password; onClick reads the four fields, validates
 * them with check, and starts a worker thread that calls DBA.updateMyData. The handler, on the UI
 * thread, dismisses the wait dialog, and on ret "OK" writes the new values back to preferences,
 * sets result 1 and closes after a confirmation. mCancelFlg is shared with the worker and makes
 * the handler ignore a cancelled result.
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

public class MyEditActivity extends ActivityBase implements View.OnClickListener, Runnable {

	private JSONObject mJsonRet;
	private boolean mCancelFlg = false;

	private Resources res;

	/**
	 * mMail and mPwd are the stored values at creation, used by check to detect "no change" and to
	 * verify the current password.
	 */
	private String mMail;
	private String mPwd;
	/**
	 * Captured in onClick and written to preferences only after the server answers "OK".
	 */
	private String mNewMail;
	private String mNewPwd;
	private ProgressDialog mWaitDialog;

	private Thread mThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 最上位ビューを設定
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_myedit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);

		// タイトルバーにタイトルを表示
		TextView rViewTitle = (TextView) findViewById(R.id.title);
		rViewTitle.setText("ユーザー情報変更");

		// ----------
		// 編集ボタン
		// ----------
		Button editBtn = (Button) findViewById(R.id.editBtn);
		editBtn.setOnClickListener(this);

		mMail = PreferencesAccess.readStr(this, "mail");
		EditText mailEdit = (EditText) findViewById(R.id.editMail);
		mailEdit.setText(mMail);
		mPwd = PreferencesAccess.readStr(this, "pass");

		res = getResources();
	}

	// ------------------------------------------------------
	// クリックイベントに処理を追加
	// ------------------------------------------------------
	@Override
	public void onClick(View v) {
		mNewMail = ((EditText) findViewById(R.id.editMail)).getText().toString();

		String nowPwd = ((EditText) findViewById(R.id.editNowPwd)).getText().toString();
		mNewPwd = ((EditText) findViewById(R.id.editNewPwd)).getText().toString();
		String reNewPwd = ((EditText) findViewById(R.id.editRenewPwd)).getText().toString();

		// When validation fails, no dialog or thread is started.
		if (!check(mNewMail, nowPwd, mNewPwd, reNewPwd)) {
			return;
		}

		// 待ち画面の設定
		mCancelFlg = false;
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Searchボタンが押された場合とBackキーが押された場合は、処理をキャンセルする
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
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
		mThread.start();
	}

	private boolean check(String mail, String nowPwd, String newPwd, String reNewPwd) {
		// チェック結果メッセージを格納する文字列
		String checkErr = "";

		// The first failing rule wins, so an empty mail is reported before any password problem.
		if ("".equals(mail)) {
			// メールアドレスの入力確認
			checkErr = getResources().getString(R.string.err_no_mail);
		} else {
			// All three password fields empty means a mail-only change, which is rejected only
			// when the mail equals the stored one.
			if ("".equals(nowPwd) && "".equals(newPwd) && "".equals(reNewPwd)) {
				// パスワードが全て空白の場合
				if (mail.equals(mMail)) {
					// メールアドレスが変更されていない場合
					checkErr = getResources().getString(R.string.warn_no_edit);
				}
			} else {
				if ("".equals(nowPwd)) {
					// 旧パスの入力確認
					checkErr = getResources().getString(R.string.err_no_now_pass);
				} else if ("".equals(newPwd)) {
					// 新しいパスワードの入力確認
					checkErr = getResources().getString(R.string.err_no_new_pass);
				} else if ("".equals(reNewPwd)) {
					// 新しいパスワード（再入力）の入力確認
					checkErr = getResources().getString(R.string.err_no_renew_pass);
				} else if (!nowPwd.equals(mPwd)) {
					// 旧パスが正しい入力かの確認
					checkErr = getResources().getString(R.string.err_now_pass);
				} else if (!newPwd.equals(reNewPwd)) {
					// 新しいパスと再入力パスが同一かの確認
					checkErr = getResources().getString(R.string.err_not_same_pass);
				} else if (4 > newPwd.length()) {
					// ログインパスワードが適切な文字数かを確認
					checkErr = getResources().getString(R.string.err_short_pass);
				}
			}
		}

		// エラーメッセージの確認
		if (!"".equals(checkErr)) {
			alertDialog(res.getString(R.string.error), checkErr);
			return false;
		}

		return true;
	}

	@Override
	public void run() {
		int clinicID = PreferencesAccess.readInt(this, "clinicid");
		int userID = PreferencesAccess.readInt(this, "userid");

		try {
			if (mCancelFlg == false) {
				Thread.sleep(10);
				DBA dba = new DBA();
				// The fields are read again here; for a mail-only change newPass is an empty
				// string.
				String mail = ((EditText) findViewById(R.id.editMail)).getText().toString();
				String newPass = ((EditText) findViewById(R.id.editNewPwd)).getText().toString();
				mJsonRet = dba.updateMyData(clinicID, userID, mail, newPass);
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
			// 待ち画面の終了
			mWaitDialog.dismiss();
			mWaitDialog = null;
			// A cancelled request still dismisses the dialog but shows no result.
			if (mCancelFlg) return;
			if (mJsonRet == null) {
				alertDialog(res.getString(R.string.error),res.getString(R.string.err_connect));
				return;
			}
			String ret = null;
			try {
				// A reply without "ret" leaves ret null and falls to the error branch.
				ret = mJsonRet.getString("ret");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (ret != null && "OK".equals(ret)) {
				// 保存している情報を変更することで画面表示用とする
				PreferencesAccess.writeStr(MyEditActivity.this, "mail", mNewMail);
				// An empty new password means only the mail changed, so the stored password is
				// kept.
				if (!"".equals(mNewPwd)) {
					PreferencesAccess.writeStr(MyEditActivity.this, "pass", mNewPwd);
				}

				// Set before the dialog so the caller receives 1 when the OK button finishes this
				// screen.
				setResult(1);
				if (isFinishing() || isDestroyed()) return;
				new AlertDialog.Builder(MyEditActivity.this)
										.setTitle(res.getString(R.string.kakunin))
										.setMessage(res.getString(R.string.update_success))
										.setPositiveButton("OK", (dialog, which) -> finish())
										.show();
			} else {
				// Any ret other than "OK" shows the login error message.
				alertDialog(res.getString(R.string.err_login_title),res.getString(R.string.err_login));
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// スレッドのステータスを確認
		if (mThread != null && !mThread.isAlive()) {
			mThread = null;
		}

		if (mJsonRet != null) {
			mJsonRet = null;
		}
		// Dismissing here keeps a still-showing dialog from leaking its window when the activity
		// is destroyed.
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
		}
	}

	// エラー表示（アラートダイアログ）
	private void alertDialog(final String title, final String message) {
		if (isFinishing() || isDestroyed()) return;
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
										.setPositiveButton("OK", (dialog, which) -> { }).show();
	}

}
