/*
 * Lets the user pick a branch of the stored clinic. onCreate sets the title and calls initData,
 * which shows a wait dialog and starts run on a worker thread. run fetches the clinic list through
 * DBA into mJsonRet and posts an empty message to handler. On the UI thread, handler closes the
 * dialog and turns each "clinic_list" entry into a ClinicData row for SelectClinicAdapter, or
 * shows an error alert. Choosing a row stores its branch id and moves to the barcode screen, and
 * with no cancel flag here the fetch always runs.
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
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.ListActivityBase;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.data.ClinicData;
import jp.co.dratenix.r_ac.list.SelectClinicAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectClinicActivity extends ListActivityBase implements View.OnClickListener,Runnable {

	private ProgressDialog mWaitDialog;
	private Thread   mThread;
	private Resources res;
	private JSONObject mJsonRet;

	List<ClinicData> mShopList;
	SelectClinicAdapter adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_select_clinic);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView)findViewById(R.id.title)).setText("クリニック選択");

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
		// Returns false for every key, so nothing here stops or flags the fetch.
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}});
		mWaitDialog.show();
		
		//別スレッドで起動
		mThread = new Thread(this);
		mThread.start();
	}

	public void run() {
		
		// Only the clinic id is sent, and the reply lists that clinic's branches.
		int clinicid = PreferencesAccess.readInt(this, "clinicid");

	    try {
	        Thread.sleep(10);
	         DBA dba = new DBA();
	        mJsonRet = dba.getAllClinic(clinicid);

         } catch (InterruptedException e){}

        // Sent on every path so the wait dialog gets dismissed.
        handler.sendEmptyMessage(0);
        
    }
	
	/**
	 * Created on the main thread along with the activity, so handleMessage runs there.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			// Drops a result that arrives while the activity is closing; the wait dialog is not
			// dismissed in that case.
			if (isFinishing() || isDestroyed()) return;
			
			mWaitDialog.dismiss();
			mWaitDialog = null;
			
            try {
				if(mJsonRet == null) {
					//エラーダイアログ
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
				} else if("OK".equals(mJsonRet.getString("ret"))) {
		        	
					ClinicData data;
					mShopList = new ArrayList<ClinicData>();
		            JSONArray array = mJsonRet.getJSONArray("clinic_list");

		            // Any JSONException aborts the list. No adapter is set, and the fetch failure
		            // alert is shown.
		            for (int i =0; i < array.length(); i++) {

		            	JSONObject obj = array.getJSONObject(i);

						data = new ClinicData();
						// clinic_id is kept on each row, but only branch_id is saved when a row is
						// chosen.
						data.setId(obj.getInt("clinic_id"));
						data.setBranchId(obj.getInt("branch_id"));
						data.setName(obj.getString("branch_name"));
						
						mShopList.add(data);
					}

		            adapter = new SelectClinicAdapter(SelectClinicActivity.this, R.layout.list_item, mShopList);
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

	/*リスト選択時*/
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l,v,position,id);
		
		// The item comes from the list's adapter, so the position matches the row that was tapped.
		ClinicData data = (ClinicData)l.getItemAtPosition(position);

		// Only "branchid" is overwritten. "clinicid" keeps its stored value, the same one used for
		// the fetch.
		PreferencesAccess.writeInt(this, "branchid", data.getBranchId());
		Intent intent = new Intent(this, BarcodeActivity.class);
		startActivity(intent);
		// Finishing removes this picker from the back stack, so back from the barcode screen does
		// not return here.
		finish();
		
	}

	/*リスナー*/
	public void onClick(View v) {
		// Each bottom button except btn2 opens its screen and finishes this one; btn2 does
		// nothing.
		if (R.id.bottom_btn1 == v.getId()){
			Intent intent = new Intent(this, BarcodeActivity.class);
			startActivity(intent);
			finish();
		}
		else if (R.id.bottom_btn2 == v.getId()){
			//処理なし
		}
		else if(R.id.bottom_btn3 == v.getId()){
			//news_list
			Intent intent = new Intent(this, NewsListActivity.class);
			startActivity(intent);
			finish();
		}
		else if(R.id.bottom_btn4 == v.getId()){
			Intent intent = new Intent(this, ReserveActivity.class);
			startActivity(intent);
			finish();
		}
		else if(R.id.bottom_btn5 == v.getId()){
			Intent intent = new Intent(this, EtcActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		if (null != mJsonRet){
			mJsonRet = null;
		}
		
		// A thread that is still running stays referenced; its late message is ignored by the
		// check in handler.
		if (null != mThread && !mThread.isAlive()){
			mThread = null;
		}

		if (null != mShopList){
			mShopList.clear();
			mShopList = null;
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
