/*
 * Lists the selected user's visit history at the clinic. onCreate fills the header with the stored
 * medical number and user name, wires the tabs, and calls initData, which shows a wait dialog and
 * starts run on a worker thread. run fetches the records through DBA.getReserve into mJsonRet and
 * posts an empty message. On the UI thread, handler closes the dialog and flattens the nested JSON
 * into one ScheduleData row per history entry for ScheduleAdapter, or shows an error alert.
 * Pressing back or search on the dialog before the fetch starts sets mCancelFlg, which skips the
 * fetch.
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
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.ListActivityBase;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.data.ScheduleData;
import jp.co.dratenix.r_ac.list.ScheduleAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends ListActivityBase implements View.OnClickListener,Runnable {

	private ProgressDialog mWaitDialog;
	
	private Thread   mThread;
	/**
	 * Set from the UI thread in the dialog key listener, then read and cleared on the worker
	 * thread.
	 */
	private boolean  mCancelFlg = false;
	
	/**
	 * Filled by run and consumed by handler; a null value leads to the connection error alert.
	 */
	private JSONObject mJsonRet;
	private Resources res;
	
	
	List<ScheduleData> mScheduleList;
	ScheduleAdapter adapter;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_schedule);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView)findViewById(R.id.title)).setText("診察券");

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
		
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only marks the cancel; returning false leaves the key to the dialog's default
				// handling.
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

		int clinicid = PreferencesAccess.readInt(this, "clinicid");
		int branchid = PreferencesAccess.readInt(this, "branchid");
		// Reads "select_userid", the user chosen for display, not "userid".
		int userid = PreferencesAccess.readInt(this, "select_userid");

	    try {
	    	// A skipped fetch leaves mJsonRet null, so handler reports a connection error. The
	    	// flag is reset for any later run.
	    	if (!mCancelFlg){
		        Thread.sleep(10);
		        DBA dba = new DBA();
		        mJsonRet = dba.getReserve(clinicid, branchid, userid);
	    	}else{
	    		mCancelFlg = false;
	    	}
         } catch (InterruptedException e){}

        //Dialog閉じる
        handler.sendEmptyMessage(0);

	}
	
	/**
	 * Bound to the main thread's looper because the activity is built there, so handleMessage can
	 * update the list.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// A message that arrives after the activity closes is ignored, and the dialog is not
			// touched.
			if (isFinishing() || isDestroyed()) return;
			mWaitDialog.dismiss();
			mWaitDialog = null;
			
	        try {
				if(mJsonRet == null) {
					//エラーダイアログ
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
				} else if("OK".equals(mJsonRet.getString("ret"))) {
		        	
					ScheduleData data;
					mScheduleList = new ArrayList<ScheduleData>();
		            // Each element of "data" is one visit, holding "account_date" and an
		            // "account_hist_data" array.
		            JSONArray array = mJsonRet.getJSONArray("data");

		            // Any JSONException aborts the whole list. No adapter is set, and the fetch
		            // failure alert is shown.
		            for (int i =0; i < array.length(); i++) {

		            	JSONObject obj = array.getJSONObject(i);
		            	String acountDate = obj.getString("account_date"); //受診日
		            	JSONArray accountHist_array = obj.getJSONArray("account_hist_data");

		            	// Flattens visits into rows. Two visits with three and one history entries
		            	// give four rows, and the first three carry the first visit's date.
		            	for (int j =0; j < accountHist_array.length(); j++) {
			            	JSONObject accountHist_obj = accountHist_array.getJSONObject(j);

			            	data = new ScheduleData();
			            	data.setShopName(accountHist_obj.getString("shop_name"));
			            	data.setTreatment(accountHist_obj.getString("treatment"));
			            	data.setDate(acountDate);
			            	mScheduleList.add(data);
		            	}

		            }
		            // Built even when "data" is empty, so an empty list takes the spinner's place.
		            adapter = new ScheduleAdapter(ScheduleActivity.this, R.layout.schedulelist_item, mScheduleList);
		            setListAdapter(adapter);
		            adapter.notifyDataSetChanged();	
		            
		        }else{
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
		// Every click goes to both the top-tab and the bottom-tab handler.
		clickBottomTab(v, this.getClass());
	}

	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		if (null != mJsonRet){
			mJsonRet = null;
		}
		
		// A thread that is still running stays referenced; its late message is dropped by the
		// check in handler.
		if (null != mThread && !mThread.isAlive()){
			mThread = null;
		}
		
		if (null != mScheduleList){
			mScheduleList.clear();
			mScheduleList = null;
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
