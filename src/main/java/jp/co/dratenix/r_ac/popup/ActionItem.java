/*
 * Mutable holder for one popup entry; QuickAction.show reads its icon, title and listener while
 * building rows, so changes made after show() don't reach an open popup.
 */
package jp.co.dratenix.r_ac.popup;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * ポップアップメニューの1項目(アイコン・タイトル・クリック処理)
 */
public class ActionItem {
	private String mTitle;
	private Drawable mIcon;
	private View.OnClickListener mListener;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public View.OnClickListener getOnClickListener() {
		return mListener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		mListener = listener;
	}
}
