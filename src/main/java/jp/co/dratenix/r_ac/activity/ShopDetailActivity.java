/*
 * Shows one clinic's details from the ShopData passed in the "shop_data" extra and turns its
 * contact fields into actions. onCreate binds the views and bottom tabs, then initData copies the
 * data into fields, fills the texts and hides each button whose value is missing. onClick passes
 * every click to clickBottomTab, then starts a mail, dialer, map or browser intent built from the
 * stored fields. onKeyDown reads the "single_shop" extra to decide whether Back reopens
 * ShopListActivity.
 */
package jp.co.dratenix.r_ac.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.ActivityBase;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.data.ShopData;

public class ShopDetailActivity extends ActivityBase implements View.OnClickListener {

	/**
	 * Filled from the ShopData in initData and later read by onClick to build its intents; values
	 * may be null or empty as received.
	 */
	String mName;
	String mAddress;
	String mAddress2;
	String mLat;
	String mLon;
	String mTel;
	String mMail;
	String mZip;
	String mHPName;
	String mHP;
	
	TextView mZipText = null;
	TextView mAddressText = null;
	TextView mAddressText2 = null;
	TextView mTelText = null;
	TextView mNameText = null;
	Button mHPText = null;

	//ラベル
	LinearLayout mClinicNameLbl = null;
	LinearLayout mMailLbl 		= null;
	LinearLayout mTelLbl 		= null;
	LinearLayout mAddressLbl 	= null;
	LinearLayout mHPLbl			= null;
	
	//ボタン
	Button mMailBtn	= null;
	Button mTelBtn	= null;
	Button mMapBtn	= null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_shop_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.title);
		// The title is a fixed literal, unlike SendMailActivity, which takes it from a string
		// resource.
		tv.setText("クリニック情報");
		
		mNameText = (TextView) findViewById(R.id.shopNameText);
		mZipText = (TextView) findViewById(R.id.zip);
		mAddressText = (TextView) findViewById(R.id.address);
		mAddressText2 = (TextView) findViewById(R.id.address2);
		mTelText = (TextView) findViewById(R.id.tel);
		mHPText = (Button)findViewById(R.id.hp);
		mHPText.setOnClickListener(this);
		mMapBtn = (Button) findViewById(R.id.mapBtn);
		mMapBtn.setOnClickListener(this);
		mTelBtn = (Button) findViewById(R.id.telBtn);
		mTelBtn.setOnClickListener(this);
		mClinicNameLbl = (LinearLayout)findViewById(R.id.mClinicNameLbl);
		mAddressLbl = (LinearLayout)findViewById(R.id.mAddressLbl);
		mTelLbl = (LinearLayout)findViewById(R.id.mTelLbl);
		mHPLbl = (LinearLayout)findViewById(R.id.mHPLbl);
		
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
		mMailBtn = (Button)findViewById(R.id.mailBtn);
		mMailBtn.setOnClickListener(this);
		
		// The badge count stored under "badge" is handed to the base class for the bottom tabs.
		int badge = PreferencesAccess.readInt(this, "badge");
		setBadge(badge);
		
		// initData writes into the views found above, so it has to run after them.
		initData();
	}

	/**
	 * 受け取ったクリニック情報で表示とボタンを初期化する
	 */
	private void initData() {
		// Both ShopListActivity paths put this extra; without it data would be null and the next
		// line would throw NullPointerException.
		ShopData data = (ShopData) getIntent().getSerializableExtra("shop_data"); 
		mName = data.getName();
		mAddress = data.getAddress();
		mAddress2 = data.getAddress2();
		mLat = data.getLat();
		mLon = data.getLon();			
		mTel = data.getTel();
		mMail = data.getMail();
		mZip = data.getZip();
		mHP = data.getUrl();
		mHPName = data.getUrlName();

		//クリニック名
		if (mName != null && !"".equals(mName)) {
			mNameText.setText(mName);
		}

		//住所
		if (mAddress != null && !"".equals(mAddress)) {
			mAddressText.setText(mAddress);
		}
		
		//住所2
		if (mAddress2 != null && !"".equals(mAddress2)) {
			mAddressText2.setText(mAddress2);
		}
		
		//郵便番号
		if (mZip != null && !"".equals(mZip)) {
			// Example: zip "1234567" is shown as "〒1234567"; the value is prefixed as is, with no
			// hyphen inserted.
			mZipText.setText("〒" + mZip);
		}
		
		//メールアドレス
		if (mMail == null || "".equals(mMail)) {
			// INVISIBLE keeps the button's space in the layout, so the rows below do not shift.
			mMailBtn.setVisibility(View.INVISIBLE);
		}

		//電話番号
		if (mTel == null || "".equals(mTel)) {
			mTelBtn.setVisibility(View.INVISIBLE);
		} else {
			mTelText.setText(mTel);
		}
		
		//緯度or経度
		if (mLat == null || "".equals(mLat)
			|| mLon == null || "".equals(mLon)) {
			mMapBtn.setVisibility(View.INVISIBLE);
		}
		
		//URL
		if (mHP == null || "".equals(mHP)) {
			//HPのラベル、ボタンを消す。HP名の有無は不明。
			mHPLbl.setVisibility(View.INVISIBLE);
			mHPText.setVisibility(View.INVISIBLE);
		} else if (mHPName == null || "".equals(mHPName)) {
			//HP名が空の場合はURLを表示する
			mHPText.setText(mHP);
		} else {
			// With both values present the button shows the name, but a tap still opens mHP.
			mHPText.setText(mHPName);
		}
	}

	/**
	 * Back opens the list again instead of returning through the stack, because the list finished
	 * itself. With exactly one clinic the list opened this screen straight away, so Back only
	 * closes it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK :
			// Defaults to false, so a caller that omits the extra gets the list reopened.
			if (!getIntent().getBooleanExtra("single_shop", false)) {
				Intent intent = new Intent(this, ShopListActivity.class);
				startActivity(intent);
			}
			finish();
			return false;
		default :
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void onClick(View v) {
		// Runs for every click, including the detail buttons; the checks below then match at most
		// one id.
		clickBottomTab(v, this.getClass());

		//メール起動
		if (R.id.mailBtn == v.getId()) {
			Intent intentEmail = new Intent();
			intentEmail.setAction(Intent.ACTION_SENDTO);
			// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle that scheme;
			// the stored address is appended as is.
			intentEmail.setData(Uri.parse("mailto:" + mMail));
			startActivity(intentEmail);
		}
		
		//電話起動
		if (R.id.telBtn == v.getId()) {
			Uri callUri = Uri.parse("tel:" + mTel);
			// ACTION_DIAL only opens the dialer with the number filled in and does not place the
			// call.
			Intent intentTell = new Intent(Intent.ACTION_DIAL, callUri);
			startActivity(intentTell);
		}
		
		//地図起動
		if (R.id.mapBtn == v.getId()) {
			//緯度・経度、緯度・経度、ズーム
	        String googleMapUri = "geo:" + mLat + "," + mLon + "?q=" + mLat + "," + mLon + "&z=16";
	        Intent intentGoogleMap = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapUri));        
	        startActivity(intentGoogleMap);
		}

		//HPのリンク先を既定のブラウザで開く
		if (R.id.hp == v.getId()) {
			// Each of the four action buttons can only be tapped when initData left it visible,
			// which happens only when its field is non-empty.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mHP));
			startActivity(intent);
		}
	}
}
