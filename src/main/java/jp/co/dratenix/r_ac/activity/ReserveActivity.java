/*
 * Shows the booking page in a WebView and logs in by POSTing the stored clinic, branch and user
 * ids together with a signature built from them. onCreate sets up the title bar, tab buttons and
 * badge, shows a spinner dialog, then calls startWebView to load the page. The WebView client
 * shows the same dialog again whenever a page starts and dismisses it when the page finishes.
 * mailto: and tel: links leave the WebView for another app, and the back key moves to the news
 * list instead of the previous screen.
 */
package jp.co.dratenix.r_ac.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.TreeMap;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.common.ActivityBase;
import jp.co.dratenix.r_ac.common.PreferencesAccess;
import jp.co.dratenix.r_ac.common.Util;

//予約クラス
public class ReserveActivity extends ActivityBase implements View.OnClickListener  {

	/**
	 * Shared by onCreate and the WebView client callbacks; shown at each page start and dismissed
	 * at each page finish, so it covers every navigation inside the WebView.
	 */
	private ProgressDialog mWaitDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_reserve);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		((TextView)findViewById(R.id.title)).setText("予約");

        ((ImageButton)findViewById(R.id.bottom_btn1)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.bottom_btn2)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.bottom_btn3)).setOnClickListener(this);
        ((ImageButton)findViewById(R.id.bottom_btn5)).setOnClickListener(this);
        setBadge(PreferencesAccess.readInt(this, "badge"));

		mWaitDialog = new ProgressDialog(this);
		mWaitDialog.setMessage("通信中");
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Returning false passes every key, back included, on to the dialog's default handling.
		mWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}});
		mWaitDialog.show();

		startWebView();
	}

	void startWebView() {
        // A TreeMap keeps its keys sorted (branch_id, clinic_id, user_id), so the signature input
        // does not depend on insertion order.
        TreeMap<String, String> params = new TreeMap<String, String>();
        
        int clinicid = PreferencesAccess.readInt(this, "clinicid");
        int branchid = PreferencesAccess.readInt(this, "branchid");
        int userid = PreferencesAccess.readInt(this, "userid");

        params.put("clinic_id", String.valueOf(clinicid));
        params.put("branch_id", String.valueOf(branchid));
        params.put("user_id", String.valueOf(userid));
        String signature = Util.makeSignature(params);

        WebView mv= (WebView)findViewById(R.id.webView);
        mv.clearCache(true);
        mv.getSettings().setJavaScriptEnabled(true);

        // The body repeats the same three ids plus the signature; user 5, clinic 2 and branch 3
        // give "user_id=5&clinic_id=2&branch_id=3&signature=...". The field order here differs
        // from the map's, which only feeds the signature.
        StringBuilder sbPost = new StringBuilder();
        sbPost.append("user_id=").append(userid).
                append("&clinic_id=").append(clinicid).
                append("&branch_id=").append(branchid).
                append("&signature=").append(signature);

        mv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean ret  = false;
                // Returning true stops the WebView from loading these schemes and hands them to
                // another app via ACTION_VIEW. Every other URL returns false and loads in place.
                if (url.startsWith("mailto:") || url.startsWith("tel:"))  {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    ret =  true;
                }
                return ret;

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            	mWaitDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            	mWaitDialog.dismiss();
            }
        });

        mv.postUrl("https://api.booking.example/reserve/api/Web_view_login/login_proc", sbPost.toString().getBytes());

	}
    
    public void onClick(View v) {
    	clickBottomTab(v, this.getClass());
    }

	/**
	 * Back opens the news list and finishes this screen, so the WebView's own page history is
	 * never walked back.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
            startActivity(new Intent(this, NewsListActivity.class));
            finish();
			return false;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

}
