/*
 * Loads the clinic's shops from the server on a worker thread and lists them, or opens the detail
 * screen directly when there is exactly one. initData shows a spinner and starts the thread. run()
 * reads the clinic and branch ids from preferences, stores the reply in mJsonRet and posts a
 * message. The handler closes the spinner and parses the "data" array into ShopData objects. A
 * tapped row, or the single entry, goes to ShopDetailActivity in the "shop_data" extra, and this
 * activity then finishes, so only the detail screen's Back handling brings the list back.
 */
package jp.co.dratenix.r_ac.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.ListActivityBase;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.data.ShopData;
import jp.co.dratenix.r_ac.list.ShopAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopListActivity extends ListActivityBase implements View.OnClickListener, Runnable {

	/**
	 * Written on the worker thread and read by the handler once the posted message arrives.
	 */
	private JSONObject mJsonRet;
	private ProgressDialog mWaitDialog;
	private Thread mThread;
	private Resources res;
	ShopAdapter adapter;
	List<ShopData> mShopList;

	// JSON取得後のイベント.
	private Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			// The worker may finish after the user leaves, so a closing or destroyed activity
			// ignores the reply.
			if (isFinishing() || isDestroyed()) return;
			// プログレスバーを閉じる.
			mWaitDialog.dismiss();
			// initData creates the dialog before starting the thread, so it is set when this
			// message arrives.
			mWaitDialog = null;
			int i = 0;

			try {
				// Null means the fetch produced no reply, including the case where the sleep in
				// run() was interrupted.
				if (mJsonRet == null) {
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
					return;
				}
				// A reply without "ret" throws here and ends in the same fetch-failure alert
				// through the catch block.
				if (!"OK".equals(mJsonRet.getString("ret"))) {
					alertDialog(res.getString(R.string.err_getinfo_title), res.getString(R.string.err_getinfo));
				} else {
					mShopList = new ArrayList<ShopData>();
					// Every field read below must be present. A missing one throws, abandons the
					// whole list, and shows the fetch failure alert.
					JSONArray js = mJsonRet.getJSONArray("data");
					for (i = 0; i < js.length(); i++) {
						JSONObject j = js.getJSONObject(i);
						ShopData data = new ShopData();

						data.setName(j.getString("name"));
						data.setShopid(j.getInt("shop_id"));
						data.setAddress(j.getString("address"));
						data.setAddress2(j.getString("address2"));
						data.setLat(j.getString("lat"));
						data.setLon(j.getString("lon"));
						data.setTel(j.getString("tel"));
						data.setMail(j.getString("mail"));
						data.setZip(j.getString("zip"));
						// isNull is also true for a missing key. If either value is null or
						// absent, both become empty, so {"url":"x","url_name":null} loses its URL
						// and the detail screen hides the home page button.
						if(j.isNull("url") || j.isNull("url_name")) {
							data.setUrl("");
							data.setUrlName("");
						} else {
							data.setUrl(j.getString("url"));
							data.setUrlName(j.getString("url_name"));
						}
						mShopList.add(data);
					}

					// An empty "data" array takes the else branch and shows an empty list, with no
					// message.
					if (mShopList.size() == 1) {
						//取得件数が 1件の場合、詳細画面へ飛ぶ
						ShopData sd = mShopList.get(0);
						Intent intent = new Intent(ShopListActivity.this, ShopDetailActivity.class);
						intent.putExtra("shop_data", sd);
						// Tells ShopDetailActivity that Back should only close it, since reopening
						// this list would jump straight back to the detail screen.
						intent.putExtra("single_shop", true);
						startActivity(intent);
                        // Finishing here keeps the list out of the back stack; Back on the detail
                        // screen then leaves, as the list would only open it again.
                        finish();
					} else {
						adapter = new ShopAdapter(ShopListActivity.this, R.layout.shoplist_item, mShopList);
						setListAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				alertDialog(res.getString(R.string.err_getinfo_title), res.getString(R.string.err_getinfo));
			}

		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shoplist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.title);
		tv.setText("クリニック情報");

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

		int badge = PreferencesAccess.readInt(this, "badge");
		setBadge(badge);

		res = getResources();
		// initData reads res for the spinner message, so res must be assigned first.
		initData();
	}

	private void initData() {
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			// キーリスナー
			public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
				// Every key is left to the dialog's default handling; nothing here stops the
				// request or marks it cancelled.
				return false;
			}
		});
		mWaitDialog.show();
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void run() {
		// Both ids come from preferences under "clinicid" and "branchid" and select which shops
		// the server returns.
		int clinic_id = PreferencesAccess.readInt(this, "clinicid");
		int branch_id = PreferencesAccess.readInt(this, "branchid");

		try {
			// An interrupt during the sleep skips getShop, so mJsonRet stays null and the handler
			// reports a connection error.
			Thread.sleep(10);
			DBA dba = new DBA();
			mJsonRet = dba.getShop(clinic_id, branch_id);

		} catch (InterruptedException e) {
		}
		// Posted on every path, so the handler always runs and closes the spinner.
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, ShopDetailActivity.class);
		// Returns the ShopData the adapter holds for the tapped row, which is passed on whole as a
		// Serializable extra.
		ShopData item = (ShopData) l.getItemAtPosition(position);
		intent.putExtra("shop_data", item);
		startActivity(intent);
		// As in the single-shop path, the list is finished; here Back on the detail screen rebuilds
		// it.
		finish();
	}

	public void onClick(final View v) {
		clickBottomTab(v, this.getClass());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mJsonRet != null) {
			mJsonRet = null;
		}
		// A worker that is still running keeps its reference and later posts to handler, which
		// then returns early because isDestroyed() is true.
		if (mThread != null && !mThread.isAlive()) {
			mThread = null;
		}
		if (mShopList != null) {
			mShopList.clear();
			mShopList = null;
		}
	}

    /**
     * One-button alert; the empty OK listener leaves closing the dialog to its default behaviour.
     */
    private void alertDialog(String title, String message) {
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", (dialog, which)-> {
                    })
                    .show();
    }
}
