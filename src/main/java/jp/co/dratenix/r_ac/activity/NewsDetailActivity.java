/*
 * Shows one news item whose title, date, body and optional link come from the starting intent's
 * extras. The Web button appears only when "link_url" is set and opens it in whatever app handles
 * ACTION_VIEW. The five bottom tab buttons and the Web button all pass through clickBottomTab from
 * the base class. The back key always returns to a fresh news list instead of simply closing.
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
import android.widget.TextView;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.ActivityBase;

public class NewsDetailActivity extends ActivityBase implements View.OnClickListener {
	/**
	 * Read by onClick; the listener is attached only when it is non-empty, so a null or empty URL
	 * is never parsed.
	 */
	private String mLinkUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトル
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);//カスタムタイトルバー設定
		setContentView(R.layout.activity_news_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
									R.layout.titlebar);

		// タイトルバーにタイトルを表示
		TextView rViewTitle = (TextView) findViewById(R.id.title);
		rViewTitle.setText("お知らせ");

		Intent rIntent = getIntent();
		String title = rIntent.getStringExtra("title");
		TextView rView = (TextView) findViewById(R.id.news_title);
		rView.setText(title);

		String date = rIntent.getStringExtra("news_date");
		rView = (TextView) findViewById(R.id.news_date);
		rView.setText(date);

		String comment = rIntent.getStringExtra("comment");
		rView = (TextView) findViewById(R.id.comment);
		rView.setText(comment);

		// リンクURLがある場合のみWebボタンを表示する
		Button webBtn = (Button) findViewById(R.id.webBtn);
		String linkUrl = rIntent.getStringExtra("link_url");
		mLinkUrl = linkUrl;
		if (linkUrl == null || "".equals(linkUrl)){
			// INVISIBLE, not GONE, so the button keeps its space in the layout.
			webBtn.setVisibility( View.INVISIBLE );
		} else {
			String linkTitle = rIntent.getStringExtra("link_title");
			// Without a "link_title" the button keeps its layout text.
			if (linkTitle != null && !"".equals(linkTitle)) {
				webBtn.setText(linkTitle);
			}
			webBtn.setOnClickListener(this);
		}

		// bottomのレイアウトに追加されたボタンに対して設定を行う
		ImageButton btn = (ImageButton) findViewById(R.id.bottom_btn1);
		btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.bottom_btn2);
		btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.bottom_btn3);
		btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.bottom_btn4);
		btn.setOnClickListener(this);
		btn = (ImageButton) findViewById(R.id.bottom_btn5);
		btn.setOnClickListener(this);
	}

	@Override
	public void onClick( View view ){
		// Every click goes to the base class first, along with this class, before the Web button
		// check.
		clickBottomTab(view, this.getClass());

		if (R.id.webBtn == view.getId() ){//Webボタンをクリックした場合
			Uri uri = Uri.parse(mLinkUrl);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode , KeyEvent event ){
	    switch ( keyCode ) {
	        case KeyEvent.KEYCODE_BACK :

		        // Super is not called for back, so the list screen is opened explicitly and this
		        // one finished.
		        Intent newsList = new Intent( this , NewsListActivity.class );
				startActivity( newsList );
				finish();
		        return false;
	    }

	    return super.onKeyDown( keyCode, event );
	}
}
