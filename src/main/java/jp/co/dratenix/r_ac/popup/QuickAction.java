/*
 * Builds a popup of ActionItems below an anchor view. Items are only collected by addActionItem
 * and become rows when show() runs, each row wired to its own item's listener. dismiss() closes
 * the window made by the latest show(). Nothing closes the popup when a row is tapped, so a
 * listener that should close it must call dismiss() itself.
 */
package jp.co.dratenix.r_ac.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_ac.R;

/**
 * アンカーの下に表示するポップアップメニュー
 */
public class QuickAction {
	private View mAnchor;
	private PopupWindow mWindow;
	private List<ActionItem> mItemList = new ArrayList<ActionItem>();
	// アニメーション種別(保持のみ、表示は既定のアニメーション)
	private int mAnimStyle;

	public QuickAction(View anchor) {
		mAnchor = anchor;
	}

	public void addActionItem(ActionItem item) {
		mItemList.add(item);
	}

	public void setAnimStyle(int animStyle) {
		mAnimStyle = animStyle;
	}

	/**
	 * ポップアップ表示
	 */
	public void show() {
		// The inflater comes from the anchor's context.
		Context context = mAnchor.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 項目を縦に並べる
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);

		for (ActionItem item : mItemList) {
			View row = inflater.inflate(R.layout.popup_action_item, container, false);
			((ImageView) row.findViewById(R.id.popup_icon)).setImageDrawable(item.getIcon());
			((TextView) row.findViewById(R.id.popup_title)).setText(item.getTitle());
			row.setOnClickListener(item.getOnClickListener());
			container.addView(row);
		}

		// Each show() builds a fresh focusable window and keeps it in mWindow, the only window
		// dismiss() can reach.
		mWindow = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 背景を設定しないと外側タッチで閉じない
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mWindow.setOutsideTouchable(true);
		mWindow.showAsDropDown(mAnchor);
	}

	/**
	 * ポップアップを閉じる
	 */
	public void dismiss() {
		// Calling dismiss() before any show() does nothing.
		if (mWindow != null) {
			mWindow.dismiss();
		}
	}
}
