/*
 * Lists the selected user's upcoming reservations. onCreate fills the header with the stored
 * medical number and user name, wires the top and bottom tabs, and calls initData, which shows a
 * wait dialog and starts run on a worker thread. run reads the clinic, branch and selected user
 * ids from preferences, fetches the reservations through DBA into mJsonRet, then posts an empty
 * message. On the UI thread, handler closes the dialog and either builds the list adapter or shows
 * an error alert. Pressing back or search on the dialog sets mCancelFlg, which skips the fetch if
 * run has not checked it yet.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.ListActivityBase;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.data.ReserveData;
import jp.co.dratenix.r_ac.list.ReserveAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveListActivity extends ListActivityBase implements View.OnClickListener,Runnable {

	private ProgressDialog mWaitDialog;
	
	private Thread   mThread;
	/**
	 * Written on the UI thread by the dialog key listener, then read and reset on the worker
	 * thread. A cancel only takes effect if it lands before run checks the flag.
	 */
	private boolean  mCancelFlg = false;
	
	/**
	 * Written by the worker thread and read by handler once the message arrives. Null means the
	 * fetch was either skipped or returned nothing, and both cases show the connection error.
	 */
	private JSONObject mJsonRet;
	private Resources res;
	
	/**
	 * Set in run and passed to ReserveAdapter with the list, so the adapter sees the same ids used
	 * for the fetch.
	 */
	int mClinicId;
	int mBranchId;
	int mUserId;
	List<ReserveData> mReserveList;
	ReserveAdapter adapter;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_reserve_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView)findViewById(R.id.title)).setText("予約一覧");

		TextView txtMedicalNo = (TextView)findViewById(R.id.medicalNo);
		TextView txtUserName  = (TextView)findViewById(R.id.userName);

		String medicalNo = PreferencesAccess.readStr(this, "medicalno"); 
		String username = PreferencesAccess.readStr(this, "username");

		txtMedicalNo.setText(medicalNo == null || medicalNo == "" ? "" : medicalNo);
		txtUserName.setText(username == null || username == "" ? "" : username);
		
		((Button)findViewById(R.id.tab_barcode)).setOnClickListener(this);
		((Button)findViewById(R.id.tab_point)).setOnClickListener(this);
		((Button)findViewById(R.id.tab_schedule)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn1)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn2)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn3)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn4)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.bottom_btn5)).setOnClickListener(this);

        setBadge(PreferencesAccess.readInt(this, "badge"));

		res = getResources();

		initData();
	}

	/**
	 * 初期データ設定
	 */
	private void initData(){

		Resources res = getResources();
		
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only records the cancel; returning false still lets the dialog handle the key
				// itself.
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode){
					mCancelFlg = true;
				}
				return false;
			}});
		mWaitDialog.show();
		
		//別スレッドで起動
		mThread = new Thread(this);
		mThread.start();
	}
	
	public void run() {

		mClinicId  = PreferencesAccess.readInt(this, "clinicid");
		mBranchId  = PreferencesAccess.readInt(this, "branchid");
		// Uses the selected user id, not the logged-in "userid" key.
		mUserId  = PreferencesAccess.readInt(this, "select_userid");

	    try {
	    	// When cancelled, the fetch is skipped and mJsonRet stays null. The flag is reset so
	    	// it does not affect a later run.
	    	if (!mCancelFlg){
		        Thread.sleep(10);
		        DBA dba = new DBA();
		        mJsonRet = dba.getFutureReserve(mClinicId, mBranchId, mUserId);
	    	}else{
	    		mCancelFlg = false;
	    	}
         } catch (InterruptedException e){}

        //Dialog閉じる
        handler.sendEmptyMessage(0);

	}
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// Avoids showing dialogs on a closing activity; in that case the wait dialog is left
			// undismissed.
			if (isFinishing() || isDestroyed()) return;
			mWaitDialog.dismiss();
			mWaitDialog = null;
			
	        try {
				if(mJsonRet == null) {
					//エラーダイアログ
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
				} else if("OK".equals(mJsonRet.getString("ret"))) {
		        	
					ReserveData data;
					mReserveList = new ArrayList<ReserveData>();
		            JSONArray array = mJsonRet.getJSONArray("data");

		            // A JSONException on any item (missing key or wrong type) stops the loop. No
		            // adapter is set, and the fetch failure alert is shown.
		            for (int i =0; i < array.length(); i++) {

		            	JSONObject obj = array.getJSONObject(i);

						data = new ReserveData();
						data.setReserveId(obj.getInt("r_id"));
						data.setReserveDate(obj.getString("date"));
						data.setReserveTime(obj.getString("start_time"));
						data.setTreatment(obj.getString("s_name"));
						
						// Only the value 1 marks a reservation as cancelled; 0, 2 or any other
						// number gives false. A missing key throws and ends the whole parse.
						if (1 == obj.getInt("is_cancel")){
							data.setCancelFlg(true);
						}else{
							data.setCancelFlg(false);
						}
						mReserveList.add(data);
					}
		            adapter = new ReserveAdapter(ReserveListActivity.this, R.layout.reservelist_item, mReserveList, mUserId, mClinicId, mBranchId);
		            setListAdapter(adapter);
		            adapter.notifyDataSetChanged();	

		            
				} else {
					alertDialog(res.getString(R.string.err_getinfo_title), res.getString(R.string.err_getinfo));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				alertDialog(res.getString(R.string.err_getinfo_title), res.getString(R.string.err_getinfo));
			}

		}
	};
	
	public void onClick(View v) {
		clickTopTab(v, this.getClass());
		clickBottomTab(v, this.getClass());
		// Besides the shared tab handlers, opens the barcode screen when the clicked view's id
		// equals 1.
		if (1 == v.getId()) {
			Intent intent = new Intent(this, BarcodeActivity.class);
			startActivity(intent);
		}
    }

	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		if (null != mJsonRet){
			mJsonRet = null;
		}
		
		// A thread that is still running stays referenced; its late message is dropped by the
		// isFinishing/isDestroyed check in handler.
		if (null != mThread && !mThread.isAlive()){
			mThread = null;
		}

		if (null != mReserveList){
			mReserveList.clear();
			mReserveList = null;
		}
	}

	/**
	 * 
	 * alertDialog
	 */
	private void alertDialog(String title, String message) {
		new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

}
