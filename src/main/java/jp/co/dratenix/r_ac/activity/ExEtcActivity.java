/*
 * Shows the clinic's extra menu as an expandable list of groups and child items, fetched from the
 * server on a worker thread and then built on the UI thread. onCreate reads the clinic and user
 * ids from preferences and calls initData, which shows a wait dialog and starts run on a new
 * thread. run stores the server reply in mJsonRet and posts an empty message, and the handler
 * turns that reply into parallel parent and child lists for the adapter. Group and child taps both
 * go through listItemProc, which dispatches on the item's numeric type to a URL, another screen or
 * a logout prompt.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.ActivityBase;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.common.Util;
import jp.co.dratenix.r_ac.data.MenuData;
import jp.co.dratenix.r_ac.list.ExMenuAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExEtcActivity extends ActivityBase implements View.OnClickListener, Runnable {

	/**
	 * Read from preferences in onCreate; type 5 items send both ids in their query string.
	 */
	int mUserid;
	int mClinicId;
	/**
	 * Kept parallel to mPareintMenuList: index i holds the children of parent i, and an empty list
	 * is added when a parent has no "data" array, so both lists always have the same size.
	 */
	List<List<MenuData>> mChildMenuList;
	List<MenuData> mPareintMenuList;

	private Thread mThread;
	private ProgressDialog mWaitDialog = null;
    /**
     * Written by the worker thread in run and read by the handler on the UI thread once run posts
     * its message; null means the server reply was not obtained.
     */
    private JSONObject mJsonRet;

    ExMenuAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, and the custom title layout is
        // set only after the content view, so this order is required.
        getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_ex_etclist);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        TextView title = (TextView)this.findViewById(R.id.title);
        title.setText("その他メニュー");

        // These keys are written by MyClinicActivity when a clinic is chosen from its list, so
        // this screen works on that chosen clinic.
        this.mClinicId = PreferencesAccess.readInt(getApplicationContext(), "clinicid");
		this.mUserid = PreferencesAccess.readInt(getApplicationContext(), "userid");

		ImageButton btn1 =(ImageButton)this.findViewById(R.id.bottom_btn1);
		btn1.setOnClickListener(this);

		ImageButton btn2 =(ImageButton)this.findViewById(R.id.bottom_btn2);
		btn2.setOnClickListener(this);

		ImageButton btn3 =(ImageButton)this.findViewById(R.id.bottom_btn3);
		btn3.setOnClickListener(this);

		ImageButton btn4 =(ImageButton)this.findViewById(R.id.bottom_btn4);
		btn4.setOnClickListener(this);

		ImageButton btn5 =(ImageButton)this.findViewById(R.id.bottom_btn5);
		btn5.setOnClickListener(this);

		// Shows the badge count stored for the chosen clinic on the bottom tab bar.
		int sumBadge = PreferencesAccess.readInt(getApplicationContext(), "badge");
		this.setBadge(sumBadge);

		this.initData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    /*
     * クリック処理
     */
	@Override
	public void onClick(View v) {
		// Passes this class so the shared tab logic can tell which tab is the current screen.
		this.clickBottomTab(v, getClass());
	}

	/*
	 * 初期処理
	 */
	private void initData(){

		Resources r = getResources();

        // The dialog stays up until the handler dismisses it after the fetch finishes.
        mWaitDialog = new ProgressDialog(this);
        mWaitDialog.setMessage(r.getString(R.string.msg_wait));
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
               return false;
            }
        });
        mWaitDialog.show();
        // The network call runs off the UI thread; its result only reaches the views through the
        // handler message sent at the end of run.
        mThread = new Thread(this);
        mThread.start();
	}

	@Override
	public void run() {
        try {
            Thread.sleep(10);
            DBA dba = new DBA();
            // If the sleep is interrupted this call is skipped and mJsonRet stays null, so the
            // handler shows the connection error.
            mJsonRet = dba.getEtcMenu(mClinicId);

        } catch (InterruptedException e) {
        }

        // Sent in every case, so the handler always runs and always dismisses the wait dialog.
        handler.sendEmptyMessage(0);
	}

    /*
     * ハンドラ
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The activity may have been closed while the fetch was running; showing dialogs on a
            // finishing or destroyed activity is then avoided.
            if (isFinishing() || isDestroyed()) return;
            mWaitDialog.dismiss();
            mWaitDialog = null;

            AlertDialog.Builder builder = new AlertDialog.Builder(ExEtcActivity.this);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }});
            builder.setCancelable(true);

            Resources r = getResources();

            // A null reply is reported as a connection error, separate from a reply whose ret is
            // not "OK".
            if(mJsonRet == null){
                builder.setTitle(r.getString(R.string.error));
                builder.setMessage(r.getString(R.string.err_connect));
                builder.create().show();
                return;
            }

            try {

            	// Only ret "OK" builds the lists; any other value shows a fetch failure alert. A
            	// missing key throws JSONException, which shows the same alert, so no adapter is set.
            	if("OK".equals(mJsonRet.getString("ret"))){
                    mChildMenuList = new ArrayList<List<MenuData>>();
                    mPareintMenuList = new ArrayList<MenuData>();

                	JSONArray exMenu = mJsonRet.getJSONArray("exData");

                	for (int i = 0; i < exMenu.length(); i++) {
                		JSONObject jsonExMenu = exMenu.getJSONObject(i);

                		MenuData parentData  = new MenuData();
                		parentData.setClinic_id(jsonExMenu.getInt("clinic_id"));
                		parentData.setIdx(jsonExMenu.getInt("idx"));
                		parentData.setParam(jsonExMenu.getString("param"));
                		parentData.setTitle(jsonExMenu.getString("title"));
                		parentData.setType(jsonExMenu.getInt("type"));
                		mPareintMenuList.add(parentData);

                		// Items without a "data" array still get an empty child list so that group
                		// and child indexes stay aligned.
                		if(!jsonExMenu.has("data")){
                			List<MenuData> child = new ArrayList<MenuData>();
                			mChildMenuList.add(child);

                		}else{
	                		JSONArray exChild = jsonExMenu.getJSONArray("data");

	                		List<MenuData> child = new ArrayList<MenuData>();

	                		for (int j = 0; j < exChild.length(); j++) {
	                			JSONObject jsonChild = exChild.getJSONObject(j);

	                			MenuData childData = new MenuData();
	                			childData.setClinic_id(jsonChild.getInt("clinic_id"));
	                			childData.setIdx(jsonChild.getInt("idx"));
	                			childData.setParam(jsonChild.getString("param"));
	                			childData.setTitle(jsonChild.getString("title"));
	                			childData.setType(jsonChild.getInt("type"));
	                			child.add(childData);
	                		}

	                		mChildMenuList.add(child);
                		}
                	}

                    ExpandableListView list = (ExpandableListView)findViewById(R.id.ex_menu_list);

                    // Built only on success; after any error the list keeps no adapter and shows
                    // nothing.
                    adapter = new ExMenuAdapter(getApplicationContext(), mPareintMenuList, mChildMenuList);
                    list.setAdapter(adapter);
                    adapter.notifyDataSetChanged();

                    list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

						@Override
						public boolean onChildClick(ExpandableListView parent, View v,
								int groupPosition, int childPosition, long id) {

							// groupPosition and childPosition index straight into the parallel
							// list built above.
							MenuData childData = mChildMenuList.get(groupPosition).get(childPosition);


							listItemProc(childData);

							// Returning false leaves the click to the list's default handling
							// after the item action has run.
							return false;
						}
					});

                    //グループがクリックされたときのイベント
                    list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        	// This holds for every group, since each parent adds exactly one child
                        	// list, so the first branch is the one taken.
                        	if(mChildMenuList.size() > groupPosition){
                                MenuData parentData =  mPareintMenuList.get(groupPosition);
                                // A type 10 group only expands or collapses: returning false lets
                                // the list toggle it, while any other type runs its action and
                                // returns true so the group does not expand.
                                if(parentData.getType() != 10){
                                    listItemProc(parentData);
                                    return true;

                                }else{
                                	return false;
                                }
                        	}else{
                                listItemProc(mPareintMenuList.get(groupPosition));
                                return true;
                        	}
                        }
                    });

            	}else{
                    builder.setTitle(r.getString(R.string.err_getinfo_title));
                    builder.setMessage(r.getString(R.string.err_getinfo));
                    builder.create().show();
            	}

			} catch (JSONException e) {
				e.printStackTrace();
				builder.setTitle(r.getString(R.string.err_getinfo_title));
				builder.setMessage(r.getString(R.string.err_getinfo));
				builder.create().show();
			}
        }

    };

    /*
     * リスト項目クリック
     */
	protected void listItemProc(MenuData mData) {

		Intent i = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources r = getResources();


        // Types not listed here do nothing when tapped.
        switch(mData.getType()){
            case 1:
            case 20:

            	// An item of type 1 or 20 with an empty param opens nothing.
            	if("".equals(mData.getParam())){
            		return;
            	}

            	// The param is used as a full URL and handed to whatever app handles ACTION_VIEW
            	// for it.
            	Uri url = Uri.parse(mData.getParam());

            	i = new Intent(Intent.ACTION_VIEW, url);
            	this.startActivity(i);
                break;
            case 2:
            	i = new Intent(this.getApplicationContext(), MyEditActivity.class);
            	this.startActivity(i);
                break;
            case 3:
                i = new Intent(this.getApplicationContext(), SelectClinicActivity.class);
                this.startActivity(i);
                break;
            case 99:
                builder.setTitle(r.getString(R.string.kakunin));
                builder.setMessage(r.getString(R.string.msg_logout));
                builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Setting status to 0 in preferences before opening MainActivity and
                        // finishing this screen is what logs the user out.
                        PreferencesAccess.writeInt(getApplicationContext(), "status", 0);

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });

                builder.setNeutralButton("いいえ", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
                break;
            case 5:

            	Uri url3 = Uri.parse(mData.getParam() + "?" + makeParam(this.mUserid, this.mClinicId));

            	i = new Intent(Intent.ACTION_VIEW, url3);
            	this.startActivity(i);
              break;
            case 21:

            	i = new Intent(this.getApplicationContext(), PaymentAccountHistActivity.class);
            	this.startActivity(i);
                break;
        }
	}

    /*
     * クエリストリングパラメータ取得
     *
     */
    private String makeParam(int user_id,int clinic_id){
        // キー順にソートされるMap
        TreeMap wTmpMap = new TreeMap();

        // The map is filled from the fields, not the arguments; the only caller passes those same
        // fields, so both match. Keys sort as clinic_id then user_id for the signature.
        wTmpMap.put("user_id",String.valueOf(this.mUserid));
        wTmpMap.put("clinic_id",String.valueOf(this.mClinicId));


        // The query lists user_id, clinic_id and then signature in that fixed order, independent
        // of the sorted map.
        StringBuilder wSb = new StringBuilder();
        wSb.append("user_id");
        wSb.append("=");
        wSb.append(user_id);
        wSb.append("&");
        wSb.append("clinic_id");
        wSb.append("=");
        wSb.append(clinic_id);
        wSb.append("&");
        wSb.append("signature");
        wSb.append("=");
        // The signature is computed over the sorted map of both ids, so it covers the same values
        // sent in the query.
        wSb.append(Util.makeSignature(wTmpMap));

        return wSb.toString();
    }

}
