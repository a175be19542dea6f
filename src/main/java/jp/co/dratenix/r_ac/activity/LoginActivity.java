/*
 * Logs a user in with email and password and saves the session into preferences. onClick checks
 * that both fields are non-empty, then login() shows a spinner and starts a thread on run(), which
 * sends the stored clinic id and "regid" with the typed credentials through DBA.login. handler
 * then closes the spinner, ignores the result if mCancelFlg was set, and on an "OK" response
 * stores the user id, status 1, mail, password and badge count before moving to
 * SelectClinicActivity. Two other buttons open the app's notification settings or a password reset
 * page.
 */
package jp.co.dratenix.r_ac.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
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

/**
 * ログインアクティビティ
 * 
 */
public class LoginActivity extends ActivityBase implements View.OnClickListener, Runnable {
    
    /* ボタン activity_login.xmlに合わせる */
    private Button mLoginBtn;
    /**
     * Opens the system notification settings for this app.
     */
    private Button mPushConfigBtn;
    /**
     * Opens the password reset page in a browser.
     */
    private Button mForgottenPasswordBtn;
    
    
    // ダイアログ
    private ProgressDialog mWaitDialog;
    // JSON
    private JSONObject mJsonRet = null;
    // スレッド
    private Thread mThread;
    // キャンセルフラグ
    private boolean mCancelFlg = false;
    // Handler
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results that arrive after the activity began finishing are dropped before any dialog
            // or preference write.
            if (isFinishing() || isDestroyed()) return;
            
            // ダイアログを閉じる
            if (mWaitDialog != null) {
                // Null-checked because the dialog may already have been cleared by an earlier
                // message.
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
            // キャンセルされたログインの結果は使わない
            if (mCancelFlg) return;
            try {
                
                if (mJsonRet == null) {
                    alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
                    return;
                }
                if (!"OK".equals(mJsonRet.getString("ret"))) {
                    alertDialog(res.getString(R.string.error), res.getString(R.string.err_login));
                    return;
                }
                // "user_id" arrives as a string and is parsed to int for both "userid" and
                // "select_userid".
                JSONObject data = mJsonRet.getJSONObject("data");
                // ユーザIDの取得
                String userId = data.getString("user_id");
                // メールアドレスの取得
                String mail = data.getString("mail");
                // パスワードの取得
                String pwd = data.getString("pwd");
                // 通知用バッジの取得
                int badge = data.getInt("badge_num");
                
                // ユーザIDの保存
                PreferencesAccess.writeInt(LoginActivity.this, "userid", Integer.valueOf(userId));
                
                // 選択ユーザIDを保存
                PreferencesAccess.writeInt(LoginActivity.this, "select_userid",
                        Integer.valueOf(userId));
                // 状態をログイン済みにする
                PreferencesAccess.writeInt(LoginActivity.this, "status", 1);
                // メールアドレスの保存
                PreferencesAccess.writeStr(LoginActivity.this, "mail", mail);
                // パスワードの保存
                PreferencesAccess.writeStr(LoginActivity.this, "pass", pwd);
                // ユーザ名とメディカルノーはクリア
                PreferencesAccess.writeStr(LoginActivity.this, "username", "");
                // Clearing these keeps a previous user's name and number from carrying over to the
                // new login.
                PreferencesAccess.writeStr(LoginActivity.this, "medicalno", "");
                
                // バッジの設定
                PreferencesAccess.writeInt(LoginActivity.this, "badge", badge);
                
                // クリニック一覧に遷移
                Intent intent = new Intent(LoginActivity.this, SelectClinicActivity.class);
                startActivity(intent);
                // Finishing the login screen means back from the clinic list does not return here.
                LoginActivity.this.finish();
                
            } catch (JSONException e) {
                // A malformed response is only logged; the spinner is already closed and the user
                // sees no message.
                e.printStackTrace();
            }
            
        }
    };
    
    // リソース
    private Resources res;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView for the custom title bar to take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_login);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        
        //メッセージを設定
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(R.string.login);

        // ボタンのハンドラ
        mLoginBtn = (Button) findViewById(R.id.titleBtnLogin);
        mLoginBtn.setOnClickListener(this);

        // Androidの「設定」-「アプリ」のメニュー一覧へ遷移するボタンのハンドラ
        mPushConfigBtn        = (Button) findViewById(R.id.pushConfigBtn);
        mPushConfigBtn.setOnClickListener(this);

        mForgottenPasswordBtn = (Button) findViewById(R.id.forgottenPasswordBtn);
        mForgottenPasswordBtn.setOnClickListener(this);
        
        // Set last in onCreate, but before any click or handler message can read strings through
        // it.
        res = getResources();
        
    }
    @Override
    public void onClick(View view) {
        
        switch (view.getId()) {
            case R.id.titleBtnLogin:
                // ログインボタン押下時
                // 入力情報の取得
                TextView mail = (TextView) findViewById(R.id.editTextMail);
                TextView pwd = (TextView) findViewById(R.id.editTextPwd);
                String mailStr = mail.getText().toString();
                String pwdStr = pwd.getText().toString();
                
                // Only exact empty strings are refused; a value made of spaces passes to login().
                if ("".equals(mailStr) || "".equals(pwdStr)) {
                    alertDialog(res.getString(R.string.error), res.getString(R.string.err_empty));
                    return;
                }
                
                // ログイン処理
                login();
                break;
                // Androidの「設定」-「アプリ」のメニュー一覧へ遷移する
            case R.id.pushConfigBtn:
                Intent intent = new Intent();
                // The package name is passed under both the "app_package"/"app_uid" extra keys and
                // Settings.EXTRA_APP_PACKAGE.
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra("app_package", getPackageName())
                        .putExtra("app_uid", getApplicationInfo().uid)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                
                startActivity(intent);
                // The login screen is closed after handing off to settings.
                finish();
                break;
            // パスワード再発行の押下時
            case R.id.forgottenPasswordBtn:
                // A fixed address with its own query values, unrelated to the clinic id stored in
                // preferences.
                String url = "https://booking.example/reserve/router/user/resend_pass/form?app_flg=1&clinic_id=119&branch_id=1";
                Uri uri = Uri.parse(url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(browserIntent);
                break;
        }
    }
    
    /**
     * ログイン処理
     */
    private void login() {
        // ダイアログ生成
        Resources res = getResources();
        // Reset so a cancel from an earlier attempt does not suppress this one's result.
        mCancelFlg = false;
        mWaitDialog = new ProgressDialog(this);
        mWaitDialog.setMessage(res.getString(R.string.msg_wait));
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // キャンセルキーの場合、キャンセルフラグを立てる
        mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            // Sets the flag and returns false, so back still reaches the dialog's default handling
            // and cancels it.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 検索キー・戻るキー
                if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
                    mCancelFlg = true;
                }
                return false;
            }
        });
        mWaitDialog.show();
        
        // Runnableスレッド
        mThread = new Thread(this);
        // The handler, not this method, closes the spinner once run() posts its message.
        mThread.start();
        
    }
    
    /**
     * ログイン処理
     */
    public void run() {
        
        // The clinic id stored in preferences goes with the credentials to DBA.login.
        int clinickId = PreferencesAccess.readInt(this, "clinicid");
        String regId = PreferencesAccess.readStr(this, "regid");
        
        try {
            // If cancelled before the thread gets here, no request is made and mJsonRet keeps its
            // earlier value; the handler then returns early on the flag.
            if (!mCancelFlg) {
                // ちょっとまって
                Thread.sleep(10);
                
                // 入力情報の取得
                TextView mail = (TextView) findViewById(R.id.editTextMail);
                // The text fields are read again here rather than passed in from onClick.
                TextView pwd = (TextView) findViewById(R.id.editTextPwd);
                String mailStr = mail.getText().toString();
                String pwdStr = pwd.getText().toString();
                
                //DBAクラスを介してユーザチェックロジックを実行
                mJsonRet = (new DBA()).login(clinickId, mailStr, pwdStr, regId);
            }
        } catch (InterruptedException e) {
        }
        // ハンドラに通知
        handler.sendEmptyMessage(0);
        
    }
    
    /**
     * アラートダイアログ表示
     */
    private void alertDialog(String title, String msg) {
        // The OK button only closes the dialog; each caller returns straight after.
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton("OK", (dialog, which) -> {
        })
        .show();
        return;
    }
    
}
