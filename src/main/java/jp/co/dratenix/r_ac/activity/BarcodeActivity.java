/*
 * Shows a member-card screen for the selected user, built from two server responses fetched off
 * the UI thread. onCreate wires the tabs, bottom buttons and action buttons, then init reads the
 * stored user ids, shows a cancellable spinner and starts a thread whose body is this activity's
 * run. run stores the next-reservation and badge responses in fields and posts an empty message.
 * The handler then dismisses the spinner, checks both responses and fills in the name, card
 * number, padded ID, reservation, Code 128 barcode, rank, acceptance panel and telemedicine
 * button. On failure setErrorLeyout shows the name and number cached by the last successful load,
 * while choosing a family member rewrites select_userid and runs init again.
 */
package jp.co.dratenix.r_ac.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.ArrayList;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.ActivityBase;
import jp.co.dratenix.r_ac.common.DBA;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.data.FamilyData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so that init can hand the activity itself to a new Thread as the fetch body.
 */
public class BarcodeActivity extends ActivityBase implements View.OnClickListener, Runnable {
	
	private ProgressDialog mWaitDialog;
	
	/**
	 * Written by the background thread in run and read by the handler only after run has posted
	 * its message.
	 */
	private JSONObject mJsonRet = null;	//予約情報
	private JSONObject mJsonRet2 = null;	//バッジ
	private JSONObject mJsonRet3 = null;	//家族変更
	
	/**
	 * Set by the spinner's key listener. run checks it only once, before fetching, so a key
	 * pressed after the fetch starts does not stop it. When the fetch is skipped, run resets the
	 * flag to false.
	 */
	private boolean mCancelFlg = false;
	private Resources res;
	
	private Thread mThread;
	
	/**
	 * mUserId is the logged-in user. mSelectUserId is the user whose card is shown, which may be a
	 * family member.
	 */
	int mUserId;
	int mSelectUserId;
	/**
	 * Filled by the handler from the reservation data and read later by the telemedicine click.
	 */
	String mTelemedicalUrl = "";
	int mReserveTodayFlg = 0;
	
	/**
	 * Holds the parent first, then the children. The family dialog's item index maps straight to
	 * this list.
	 */
	private ArrayList<FamilyData> mFamilyDataList = new ArrayList<FamilyData>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeatureはsetContentViewの前に実行
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);


		// setContentViewはViewにtitleをつけたあとに実行
		this.setContentView(R.layout.activity_barcode);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_btn_reload);

		//タップ時のリスナ設定
		Button b = (Button) findViewById(R.id.tab_barcode);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.tab_point);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.tab_schedule);
		b.setOnClickListener(this);
		
		TextView tv = (TextView) findViewById(R.id.title_name);
		tv.setText("診察券");

		ImageButton ib = (ImageButton)findViewById(R.id.reloadBtn);
		ib.setOnClickListener(this);
		
		ib = (ImageButton)findViewById(R.id.selectFamilyBtn);
		ib.setOnClickListener(this);
		// Hidden at start. The handler makes it visible only when the family list has more than
		// one entry.
		ib.setVisibility(View.INVISIBLE);
		
		b = (Button) findViewById(R.id.reserveListBtn);
		b.setOnClickListener(this);
		
		b = (Button) findViewById(R.id.telemedicalBtn);
		b.setOnClickListener(this);
		
		// ボトムボタン設定
		ImageButton btn1 = (ImageButton)findViewById(R.id.bottom_btn1);
		btn1.setOnClickListener(this);
		ImageButton btn2 = (ImageButton)findViewById(R.id.bottom_btn2);
		btn2.setOnClickListener(this);
		ImageButton btn3 = (ImageButton)findViewById(R.id.bottom_btn3);
		btn3.setOnClickListener(this);
		ImageButton btn4 = (ImageButton)findViewById(R.id.bottom_btn4);
		btn4.setOnClickListener(this);
		ImageButton btn5 = (ImageButton)findViewById(R.id.bottom_btn5);
		btn5.setOnClickListener(this);
		// Must be assigned before init, because init already uses res for the spinner message.
		res = getResources();

		init();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
	
	private void init(){
		//barcode画面からはSharedPreferencesで取得したuseridを使う
		mUserId = PreferencesAccess.readInt(this, "userid");
		mSelectUserId = PreferencesAccess.readInt(this,"select_userid");
		// Zero or negative means no selection is stored. It falls back to the logged-in user and
		// saves that, so later reads of select_userid agree.
		if(mSelectUserId<=0){
			PreferencesAccess.writeInt(this, "select_userid", mUserId);
			mSelectUserId = mUserId;
		}
		
		// The dialog reference is set to null once dismissed, so each init() builds
		// a fresh one and the handler never dismisses the same dialog twice.
		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage(res.getString(R.string.msg_wait));
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		//サーチキーorバックキーを押して処理を中断する
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning false leaves the key to the dialog's own handling as well as raising
				// the cancel flag.
				if (KeyEvent.KEYCODE_SEARCH == keyCode
						|| KeyEvent.KEYCODE_BACK == keyCode) {
					mCancelFlg = true;
				}
				return false;
			}
		});
		mWaitDialog.show();
		
		// Each init starts a new thread, so switching family members triggers a fresh fetch.
		mThread = new Thread(this);
		mThread.start();	//情報取得スレッド開始
	}

	public void run(){

		int clinicId =PreferencesAccess.readInt(this.getApplicationContext(), "clinicid");
		int branchId =PreferencesAccess.readInt(this, "branchid");
		
		try{
			if(!mCancelFlg){
				// An InterruptedException is swallowed, and the handler is still messaged below.
				Thread.sleep(10);
				
				DBA dba = new DBA();
				mJsonRet = dba.getNextReserve(clinicId, branchId, mSelectUserId);
				mJsonRet2 = dba.getBadge(clinicId, branchId, mSelectUserId);
				mJsonRet3 = null;
			}
			else{
				mCancelFlg = false;
			}
		} catch(InterruptedException e) {
		}

		// Sent on every path, including a cancel, so the spinner is always dismissed. After a
		// cancel on the first load the response fields are still null, and the handler reports a
		// connection error.
		handler.sendEmptyMessage(0);
	}

	/**
	 * ハンドラ
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// Skips all UI work if the result arrives after the activity has begun finishing or
			// has been destroyed.
			if (isFinishing() || isDestroyed()) return;

			if (mWaitDialog != null){
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
			
			try {
				
				//ユーザID取得
				if(mUserId <= 0){
					setErrorLeyout();
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_exit_more));
					return;
				}

				if(mJsonRet == null || mJsonRet2 == null){
					setErrorLeyout();
					alertDialog(res.getString(R.string.error), res.getString(R.string.err_connect));
					return;
				}
				
				// レスポンスチェック(～必ずチェックしましょう～)
				if(!"OK".equals(mJsonRet.getString("ret")) || !"OK".equals(mJsonRet2.getString("ret"))){
					if(mJsonRet.has("msg") && !"".equals(mJsonRet.getString("msg"))){
						setErrorLeyout();
						alertDialog(res.getString(R.string.error), mJsonRet.getString("msg"));
						return;
					}
					else{
						setErrorLeyout();
						return;
					}
				}
				/****** 家族情報取得 *******/
				if(mJsonRet3 != null){
					if("OK".equals(mJsonRet3.getString("ret"))){
						JSONObject in_data = mJsonRet3.getJSONObject("data");
						JSONObject user = in_data.getJSONObject("parent_user");
						//本人情報
						mFamilyDataList.clear();
						FamilyData fd = new FamilyData();
						fd.setName(user.getString("name"));
						fd.setUser_id(user.getInt("user_id"));
						mFamilyDataList.add(fd);
						//家族ボタン処理
						ImageButton selectFamilyBtn = (ImageButton)findViewById(R.id.selectFamilyBtn);
						//家族情報リスト追加＆セット
						if(in_data.has("family")){
							JSONArray family = in_data.getJSONArray("family");
							for(int i=0; i<family.length(); i++){
								JSONObject child = family.getJSONObject(i);
								FamilyData fd_ch = new FamilyData();
								fd_ch.setName(child.getString("name"));
								fd_ch.setUser_id(child.getInt("child_uid"));
								mFamilyDataList.add(fd_ch);
							}
						}
						if(mFamilyDataList.size() > 1){
							selectFamilyBtn.setVisibility(View.VISIBLE);
						}
						else{
							selectFamilyBtn.setVisibility(View.INVISIBLE);
						}
					}
				}
				
				
				// 取得出来ました〇
				JSONObject data = mJsonRet.getJSONObject("data");
				// The badge arrives as a string and is parsed. It is saved to preferences before
				// setBadge updates this screen.
				int badge  = Integer.valueOf(mJsonRet2.getString("badge"));
				PreferencesAccess.writeInt(BarcodeActivity.this, "badge", badge);
				//全画面共通
				setBadge(badge);
				

				// ここでUI描画(主にViewに結果セットするために呼び出し)
				String userName	  = data.getString("user_name");	//ユーザ名
				String medicalNo  = data.getString("medical_no");	//診察券番号
				String shopName	  = data.getString("shop_name");  	//クリニック名
				String reserveDate= data.getString("reserve_date");	//予約日
				String reserveTime= data.getString("reserve_time");	//予約時間
				
				//layoutセット
				TextView txtReserveDate 	= (TextView)findViewById(R.id.reserveDate);	//予約日
				TextView txtreserveShopName = (TextView)findViewById(R.id.reserveShopName);	//クリニック名
				TextView txtReserveTime 	= (TextView)findViewById(R.id.reserveTime);	//予約時間
				TextView userId	 			= (TextView)findViewById(R.id.userid);	//ユーザーID
				TextView txtMedicalNo 		= (TextView)findViewById(R.id.medicalNo);	//診察券番号
				TextView userNameTxt 		= (TextView)findViewById(R.id.userName);	//氏名
				TextView txtUserRankTitle 	= (TextView)findViewById(R.id.userRankTitle);	// 会員ランク(タイトル)
				TextView txtUserRank 		= (TextView)findViewById(R.id.userRank);	// 会員ランク
				Button btnReserveList 		= (Button)findViewById(R.id.reserveListBtn);	//予約リスト遷移ボタン
				Button btnTelemedical 		= (Button)findViewById(R.id.telemedicalBtn);
				
				String userNameText = "";
				String medicalNoText = "";
				// An empty name leaves the field blank. Otherwise the honorific resource is
				// appended, and this formatted text is what gets cached for setErrorLeyout.
				if (userName!=null && !"".equals(userName)){
					userNameText = userName;
					userNameText += " " + res.getString(R.string.sama);
				}
				if (medicalNo!=null && !"".equals(medicalNo)){
					medicalNoText = res.getString(R.string.medical_no);
					medicalNoText += medicalNo;
				}
				userNameTxt.setText(userNameText);
				txtMedicalNo.setText(medicalNoText);
				PreferencesAccess.writeStr(BarcodeActivity.this, "username", userNameText);
				PreferencesAccess.writeStr(BarcodeActivity.this, "medicalno", medicalNoText);

				//ユーザーID表示
				if(mSelectUserId == 0){
					mSelectUserId = 0;
				}
				// Zero-pads to ten digits, so user 123 is shown as 0000000123.
				userId.setText(String.format("%1$010d",mSelectUserId));
				
				//予約内容表示
				if (reserveDate!=null && !"".equals(reserveDate)){
					//予約あり
					txtreserveShopName.setText(shopName);	//クリニック名セット
					//予約リスト画面遷移ボタン表示
					btnReserveList.setVisibility(View.VISIBLE);	//表示
					//メモがある場合はメモ、なければ予定日表示
					String app_yoyaku_memo = data.getString("app_yoyaku_memo");	//予約MEMO
					// A memo counts as absent when it is empty or the literal text "null". When a
					// memo is present, it takes the date line and the date and time move together
					// to the time line.
					if("".equals(app_yoyaku_memo) || app_yoyaku_memo==null || "null".equals(app_yoyaku_memo)){
						txtReserveDate.setText(reserveDate);//予約日セット
						txtReserveTime.setText(reserveTime);	//予約時刻セット
					} else {
						txtReserveDate.setText(app_yoyaku_memo);//予約日セット
						txtReserveTime.setText(reserveDate+" "+reserveTime); //予約時刻セット
					}
				}
				else{
					//予約なし
					txtreserveShopName.setText("");	//日付、クリニック名をブランクにする
					txtReserveDate.setText("");		//同上
					txtReserveTime.setText(res.getString(R.string.no_reaserve));
					//予約リスト画面遷移ボタン非表示
					btnReserveList.setVisibility(View.INVISIBLE);	//非表示
				}
				
				//バーコード画像作成
				makeBarcode(String.valueOf(mSelectUserId));
				
				String specialTxt = data.getString("special_text");
				if(specialTxt!=null&&!"".equals(specialTxt)){
					txtUserRankTitle.setText("会員ランク");
					// Spaces become line breaks, so a two-word rank shows on two lines. The
					// colours arrive as hex without '#', which is prefixed here before parsing.
					txtUserRank.setText(data.getString("special_text").replace(" ", "\n")); // 会員ランク
					txtUserRank.setTextColor(Color.parseColor("#"+data.getString("special_text_color"))); // 会員ランク文字色
					txtUserRank.setBackgroundColor(Color.parseColor("#"+data.getString("special_bg_color"))); // 会員ランク
				}else{
					txtUserRankTitle.setText("");//ブランクのまま
					txtUserRank.setText("");
					txtUserRank.setBackgroundColor(Color.WHITE);
				}
				
				
				// 受付情報作成
				setupAcceptStatus(data);

				//遠隔診療データがある場合はボタン表示
				if(data.has("telemedical_flg")){
					// The button is shown only for flag 1. With no reservation today it is greyed
					// but still clickable, and the click shows a warning instead of opening the
					// link.
					if(data.getInt("telemedical_flg") == 1){
						btnTelemedical.setVisibility(View.VISIBLE);
						mTelemedicalUrl = data.getString("telemedical_url");
						mReserveTodayFlg = data.getInt("reserve_today_flg");
						if(mReserveTodayFlg == 0){
							btnTelemedical.setBackgroundColor(Color.GRAY);
						}
					}
					else{
						btnTelemedical.setVisibility(View.INVISIBLE);
					}
				}
				else{
					btnTelemedical.setVisibility(View.INVISIBLE);
				}
			} catch (JSONException e) {
				// A JSON error stops filling the screen part-way, leaving the earlier fields set
				// and the later ones untouched.
				e.printStackTrace();
			}
		}
	};

	
	/****************************************************************************************************************
	 * 各種イベント
	 ****************************************************************************************************************/

	/**
	 * クリックイベント
	 */
	public void onClick(View v) {
		// 各タブのクリック処理を定義
		clickTopTab(v, this.getClass());
		// 各ボトム・ボタンのクリック処理を定義
		clickBottomTab(v, this.getClass());
		// The shared tab and bottom-button handlers run first for every click. Ids not listed here
		// fall through to default.
		switch(v.getId()){
			case R.id.reloadBtn:
				reload();
				break;
			case R.id.reserveListBtn:
				Intent intent = new Intent(this,ReserveListActivity.class);
				startActivity(intent);
				break;
			case R.id.selectFamilyBtn:
				// The names are taken in list order, so the dialog's which index picks the same
				// FamilyData entry.
				String[] selection = new String[mFamilyDataList.size()];
				for(int i=0;i<mFamilyDataList.size();i++){
					selection[i] = mFamilyDataList.get(i).getName();
				}
				new AlertDialog.Builder(this)
				.setTitle("家族変更")
				.setItems(selection, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int selectUserId = mFamilyDataList.get(which).getUser_id();
						// The choice is saved before init, because init rereads select_userid from
						// preferences rather than taking it as an argument.
						PreferencesAccess.writeInt(BarcodeActivity.this.getApplicationContext(), "select_userid", selectUserId);
						init();
					}
				}).create()
				.show();
				break;
			case R.id.telemedicalBtn:
				// The link opens in an external viewer only when the server marked a reservation
				// for today.
				if(mReserveTodayFlg == 1){
					Uri uri = Uri.parse(mTelemedicalUrl);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
				else{
					alertDialog(res.getString(R.string.error), res.getString(R.string.warning_telemedical));
				}
				default:
				break;
		}
	}
	
	private void makeBarcode(String mediNo){
		Writer writer = new Code128Writer();
		try {
			int wid ;
			Display display = getWindowManager().getDefaultDisplay();
			// The barcode is 90% of the display width, for example 1080 px gives 972, and 150 px
			// high.
			wid = (int)(display.getWidth()*0.90);

			//バーコード画像の作成
			BitMatrix bitmatrix = writer.encode(mediNo, BarcodeFormat.CODE_128, wid, 150);
			// The matrix's actual width is used as the row stride instead of the requested width.
			int dimention = bitmatrix.getWidth();
			int color;
			int[] pixels = new int[dimention * bitmatrix.getHeight()];

			for(int reidx = 0; reidx< bitmatrix.getHeight(); reidx++){
				// Pixels are stored row by row: pixel (x, y) is at y × width + x, so in a 972-wide
				// image (5, 2) sits at index 1949.
				int inidx = reidx * dimention;
				for (int x = 0; x < dimention; x++) {
					color = Color.WHITE;
					if (bitmatrix.get(x, reidx) == true) {
						color = Color.BLACK;
					}
					pixels[x + inidx] = color;
				}
			}

			Bitmap bmap = Bitmap.createBitmap(pixels, dimention, bitmatrix.getHeight(),
					Bitmap.Config.ARGB_8888);

			

			ImageView bcView = (ImageView)findViewById(R.id.barcodeImg);
			bcView.setImageBitmap(bmap);
			
		} catch (WriterException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 受付情報生成(失敗しても画面は表示する)
	 * @param reserveData 予約データ
	 */
	private void setupAcceptStatus(JSONObject reserveData){
		try {
			// All three fields must be present. A missing one throws into the catch below, which
			// hides the panel. A sequence number above zero shows the panel.
			int accept_seq = reserveData.getInt("accept_seq");
			String status_name = reserveData.getString("status_name");
			String update_date = reserveData.getString("update_date");
			LinearLayout acceptInfo = (LinearLayout)findViewById(R.id.acceptInfo);
			if(accept_seq > 0){
				String acceptNo = "受付番号:"+accept_seq;
				TextView acceptSeq = (TextView)findViewById(R.id.acceptSeq);
				acceptSeq.setText(acceptNo);
				TextView acceptStatusName = (TextView)findViewById(R.id.reserveState);
				acceptStatusName.setText(status_name);
				TextView updateTime = (TextView)findViewById(R.id.updateTime);
				String up_date = "最終更新日:"+update_date;
				updateTime.setText(up_date);
				acceptInfo.setVisibility(View.VISIBLE);
			}
			else{
				acceptInfo.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			LinearLayout acceptInfo = (LinearLayout)findViewById(R.id.acceptInfo);
			acceptInfo.setVisibility(View.INVISIBLE);
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides the reservation area but still shows the cached name, card number, padded ID and
	 * barcode, so the card stays usable offline.
	 */
	private void setErrorLeyout(){
		LinearLayout reserveLayout = (LinearLayout)findViewById(R.id.reserveLayout);
		reserveLayout.setVisibility(View.INVISIBLE);
		
		// These values were saved by the handler on the last successful load.
		String medical_no = PreferencesAccess.readStr(this, "medicalno");
		String username = PreferencesAccess.readStr(this, "username");
		
		//layoutセット
		TextView userId	 			= (TextView)findViewById(R.id.userid);	//ユーザーID
		TextView txtMedicalNo 		= (TextView)findViewById(R.id.medicalNo);	//診察券番号
		TextView userNameTxt 		= (TextView)findViewById(R.id.userName);	//氏名
		
		if(medical_no!=null && !"".equals(medical_no)){
			txtMedicalNo.setText(medical_no);
			}else{
			txtMedicalNo.setText(res.getString(R.string.no_setting));
		}
		if(username!=null && !"".equals(username)){
			userNameTxt.setText(username);
		}else{
			userNameTxt.setText(res.getString(R.string.user_no_setting));
		}
		
		//ユーザーID表示
		if(mSelectUserId == 0){
			mUserId = 0;
		}
		userId.setText(String.format("%1$010d",mSelectUserId));
		makeBarcode(String.valueOf(mSelectUserId));
		return;
	}
	
	//画面を再読み込みする
		public void reload(){
			// Restarts the activity with its launch intent, so onCreate and init run again. The
			// zero transitions and the no-animation flag make the swap appear instant.
			Intent intent = getIntent();
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);
			startActivity(intent);
		}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(mJsonRet != null){
			mJsonRet = null;
		}
		//終了済みスレッドの参照を破棄する
		if(mThread != null){
			// The reference is dropped only when the thread has ended. A running fetch still
			// posts, and the handler's finishing check ignores that post.
			if(!mThread.isAlive()){
				mThread = null;
			}
		}
	}

	/**
	 * The OK listener does nothing, so pressing OK just dismisses the dialog.
	 */
	private void alertDialog(String title,String message){
		new AlertDialog.Builder(BarcodeActivity.this)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
}
