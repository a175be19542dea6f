/*
 * Shows the clinic list handed over by the calling screen and deletes the clinic the user taps,
 * after a yes/no confirmation. The "yes" button stores the clinic ID in mClinicId and calls
 * initData, which shows a spinner and starts a worker thread. run() posts the delete request
 * through DBA and signals handler, which runs on the main thread and either finishes with result
 * code 1 or shows an error. Nothing in this class changes the displayed list; the caller rebuilds
 * it when it receives result 1.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.ListActivityBase;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.data.ClinicData;
import jp.co.dratenix.r_ac.data.ClinicSerializeData;
import jp.co.dratenix.r_ac.list.ClinicAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * マイクリニック削除
 */
public class MyClinicDeleteActivity extends ListActivityBase implements Runnable {

	/**
	 * Set by run() on the worker thread and read by handler once the message arrives; null means
	 * DBA.post failed.
	 */
	private JSONObject mJsonRet;
	private ProgressDialog mWaitDialog;
	private Thread mThread;
	private Resources res;
	// 削除するクリニックID
	private int mClinicId;

	/**
	 * Holds the list received in the intent extra; it is built once in onCreate.
	 */
	ClinicAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_myclinic_delete);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView) findViewById(R.id.title)).setText("マイクリニック削除");

		// Must be set before any dialog is built, since every dialog in this class reads its
		// strings through res.
		res = getResources();

		// マイクリニック画面から渡された一覧を表示
		ClinicSerializeData cds = (ClinicSerializeData) getIntent().getSerializableExtra("clinic_list");
		// If the "clinic_list" extra is missing, or the wrapper holds a null list, both cases end
		// in an empty list, so the adapter always gets a non-null list.
		List<ClinicData> list = null;
		if (cds != null) {
			list = cds.getClinicDataList();
		}
		if (list == null) {
			list = new ArrayList<ClinicData>();
		}
		// Each row is drawn by ClinicAdapter with the listview_item layout.
		adapter = new ClinicAdapter(this, R.layout.listview_item, list);
		setListAdapter(adapter);
	}

	/*リスト選択時*/
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The row's item comes from the adapter, so it is the ClinicData shown at that position.
		final ClinicData data = (ClinicData) l.getItemAtPosition(position);

		// 削除確認
		new AlertDialog.Builder(this)
				.setTitle(res.getString(R.string.kakunin))
				.setMessage(data.getName() + "を削除しますか？")
				.setPositiveButton("はい", (dialog, which) -> {
					// Stored before initData starts the thread, so run() sends this clinic's ID.
					mClinicId = data.getId();
					initData();
				})
				.setNegativeButton("いいえ", (dialog, which) -> {
				})
				.setCancelable(true)
				.show();
	}

	/**
	 * 削除処理開始
	 */
	private void initData() {
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false lets back and other keys keep their default effect on the
				// dialog.
				return false;
			}
		});
		mWaitDialog.show();

		//別スレッドで起動
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void run() {
		// Read on the worker thread; a missing preference reads as 0.
		int userid = PreferencesAccess.readInt(this, "userid");

		try {
			Thread.sleep(10);
			DBA dba = new DBA();
			// Blocking network call, which is why it runs here and not on the main thread.
			mJsonRet = dba.delMyClinic(userid, mClinicId);
		} catch (InterruptedException e) {
		}

		// Sent even when an InterruptedException was caught; handler then sees whatever mJsonRet
		// already held.
		handler.sendEmptyMessage(0);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Returns early without touching dialogs if the reply arrives after the screen has
			// started closing.
			if (isFinishing() || isDestroyed()) return;

			mWaitDialog.dismiss();
			mWaitDialog = null;

			// A reply lacking "ret" throws into the catch, which prints the trace without showing
			// a dialog.
			try {
				if (mJsonRet == null) {
					//エラーダイアログ
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
				} else if ("OK".equals(mJsonRet.getString("ret"))) {
					// 削除成功(呼び出し元で一覧を再取得する)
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

		if (null != mJsonRet) {
			mJsonRet = null;
		}
		// A thread that is still running keeps its reference; only one that has ended is cleared.
		if (null != mThread && !mThread.isAlive()) {
			mThread = null;
		}
	}

	/**
	 * alertDialog
	 */
	private void alertDialog(String title, String message) {
		// Error dialog with one OK button whose empty listener only closes it.
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", (dialog, which) -> {
				})
				.show();
	}
}
