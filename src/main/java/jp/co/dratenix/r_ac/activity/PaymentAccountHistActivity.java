/*
 * Loads the payment account history for the saved clinic, branch and user and shows each record as
 * one text row. onCreate wires the bottom buttons, shows the saved badge and calls initData, which
 * shows a spinner and starts run() on a worker thread. run() stores the DBA reply in mJsonRet and
 * posts to handler, which runs on the main thread, closes the spinner and either fills the list or
 * shows an error. Rows have no click handling; the screen only displays them.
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
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.ListActivityBase;
import jp.co.dratenix.r_ac.common.PreferencesAccess;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 決済アカウント履歴
 */
public class PaymentAccountHistActivity extends ListActivityBase implements View.OnClickListener, Runnable {

	/**
	 * Set on the worker thread and read by handler after the message; null means DBA.post caught a
	 * failure.
	 */
	private JSONObject mJsonRet;
	private ProgressDialog mWaitDialog;
	private Thread mThread;
	private Resources res;

	// JSON取得後のイベント.
	private Handler handler = new Handler() {
		// Runs on the main thread because the Handler is created with the activity there.
		public void handleMessage(final Message msg) {
			// A reply that arrives after the screen has closed is dropped instead of touching
			// dialogs.
			if (isFinishing() || isDestroyed()) return;
			// プログレスバーを閉じる.
			mWaitDialog.dismiss();
			mWaitDialog = null;

			try {
				// A null reply means no JSON came back at all, so it is reported as a connection
				// error, not a data error.
				if (mJsonRet == null) {
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
					return;
				}
				// Any "ret" other than "OK" leaves the list empty and shows the fetch error.
				if (!"OK".equals(mJsonRet.getString("ret"))) {
					alertDialog(res.getString(R.string.err_getinfo_title), res.getString(R.string.err_getinfo));
					return;
				}

				// 1件1行(日付 タイトル 金額円)で表示
				ArrayAdapter<String> adapter =
						new ArrayAdapter<String>(PaymentAccountHistActivity.this, android.R.layout.simple_list_item_1);
				// A reply without a "data" array throws here and reaches the catch below.
				JSONArray array = mJsonRet.getJSONArray("data");
				for (int i = 0; i < array.length(); i++) {
					JSONObject j = array.getJSONObject(i);
					// Each value is read as text, so an amount of 1200 ends the row with "1200円";
					// any missing key aborts the whole list.
					adapter.add(j.getString("date") + " " + j.getString("title") + " " + j.getString("amount") + "円");
				}
				// Attached only after all rows are built, so a bad record leaves the screen
				// without rows.
				setListAdapter(adapter);

			} catch (JSONException e) {
				e.printStackTrace();
				// The same dialog as a non-OK reply, so the user cannot tell malformed data from a
				// refused request.
				alertDialog(res.getString(R.string.err_getinfo_title), res.getString(R.string.err_getinfo));
			}
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_payment_account_hist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText("決済アカウント");

		ImageButton btn1 = (ImageButton) findViewById(R.id.bottom_btn1);
		btn1.setOnClickListener(this);
		ImageButton btn2 = (ImageButton) findViewById(R.id.bottom_btn2);
		btn2.setOnClickListener(this);
		ImageButton btn3 = (ImageButton) findViewById(R.id.bottom_btn3);
		btn3.setOnClickListener(this);
		ImageButton btn4 = (ImageButton) findViewById(R.id.bottom_btn4);
		btn4.setOnClickListener(this);
		ImageButton btn5 = (ImageButton) findViewById(R.id.bottom_btn5);
		btn5.setOnClickListener(this);

		// バッジ設定
		setBadge(PreferencesAccess.readInt(this, "badge"));

		// Has to be set before initData, which reads the wait message through res.
		res = getResources();
		initData();
	}

	private void initData() {
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// キーリスナー
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				// Returning false keeps the dialog's default key handling, back included.
				return false;
			}
		});
		mWaitDialog.show();
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void run() {
		// Missing preferences read as 0 and are sent unchanged.
		int clinicid = PreferencesAccess.readInt(this, "clinicid");
		int branchid = PreferencesAccess.readInt(this, "branchid");
		int userid = PreferencesAccess.readInt(this, "userid");

		try {
			Thread.sleep(10);
			DBA dba = new DBA();
			// Blocking call that runs until the server replies or the timeouts expire.
			mJsonRet = dba.getPaymentAccountHist(clinicid, branchid, userid);

		} catch (InterruptedException e) {
		}
		// Posted on every path, so handler always gets the chance to close the spinner.
		handler.sendEmptyMessage(0);
	}

	public void onClick(final View v) {
		// Passing this class stops a tab from reopening its own screen; the other tabs open their
		// screen and close this one.
		clickBottomTab(v, this.getClass());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mJsonRet != null) {
			mJsonRet = null;
		}
		if (mThread != null && !mThread.isAlive()) {
			// A still-running thread keeps its reference; only one that has finished is cleared.
			mThread = null;
		}
	}

	private void alertDialog(String title, String message) {
		// The OK listener is empty, so tapping OK just closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", (dialog, which) -> {
				})
				.show();
	}
}
