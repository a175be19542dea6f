/*
 * ListActivity counterpart of ActivityBase: the badge and tab methods forward to ActivityBase's
 * static helpers, and an optional title resource is set on the custom title view once the screen
 * has been built.
 */
package jp.co.dratenix.r_ac.common;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.dratenix.r_ac.R;

/**
 * リスト画面共通のアクティビティ(処理は ActivityBase と共通)
 */
public class ListActivityBase extends ListActivity {

	/**
	 * String resource ID; 0 means no title has been requested.
	 */
	private int mTitleId = 0;

	public void setBadge(int badge) {
		ActivityBase.setBadge(this, badge);
	}

	public void clickTopTab(View v, Class<?> own) {
		ActivityBase.clickTopTab(this, v, own);
	}

	public void clickBottomTab(View v, Class<?> own) {
		ActivityBase.clickBottomTab(this, v, own);
	}

	/**
	 * カスタムタイトルに表示する文字列を設定する(タイトル設定前に呼ばれるため、画面生成後に表示する)
	 */
	public void setTitleId(int titleId) {
		mTitleId = titleId;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TextView title = (TextView) findViewById(R.id.title);
		// onPostCreate runs after onCreate, so the title view from the custom title layout exists
		// by then; if setTitleId was never called, 0 leaves the title text untouched.
		if (mTitleId != 0 && title != null) {
			title.setText(mTitleId);
		}
	}
}
