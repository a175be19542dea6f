/*
 * Activity superclass that holds the badge and tab navigation shared by every screen. The static
 * helpers take the activity as a parameter so that ListActivityBase, which extends ListActivity
 * instead, can call the same code. Tabs are mapped by index: the view ID at position i opens the
 * screen class at position i of the matching array, so each pair of arrays must keep the same
 * length and order.
 */
package jp.co.dratenix.r_ac.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.activity.BarcodeActivity;
import jp.co.dratenix.r_ac.activity.EtcActivity;
import jp.co.dratenix.r_ac.activity.NewsListActivity;
import jp.co.dratenix.r_ac.activity.ReserveActivity;
import jp.co.dratenix.r_ac.activity.ScheduleActivity;
import jp.co.dratenix.r_ac.activity.ShopListActivity;

/**
 * 全画面共通のアクティビティ(バッジ表示、上部タブ・ボトムボタンの画面遷移)
 * ListActivityBase も同じ処理を使う
 */
public class ActivityBase extends Activity {

	/**
	 * Paired by index with TOP_TAB_SCREENS.
	 */
	private static final int[] TOP_TAB_IDS = { R.id.tab_barcode, R.id.tab_schedule };
	private static final Class<?>[] TOP_TAB_SCREENS = { BarcodeActivity.class, ScheduleActivity.class };
	/**
	 * Paired by index with BOTTOM_TAB_SCREENS; the first and third entries open BarcodeActivity
	 * and NewsListActivity.
	 */
	private static final int[] BOTTOM_TAB_IDS = { R.id.bottom_btn1, R.id.bottom_btn2, R.id.bottom_btn3,
			R.id.bottom_btn4, R.id.bottom_btn5 };
	private static final Class<?>[] BOTTOM_TAB_SCREENS = { BarcodeActivity.class, ShopListActivity.class,
			NewsListActivity.class, ReserveActivity.class, EtcActivity.class };

	public void setBadge(int badge) {
		setBadge(this, badge);
	}

	public void clickTopTab(View v, Class<?> own) {
		clickTopTab(this, v, own);
	}

	public void clickBottomTab(View v, Class<?> own) {
		clickBottomTab(this, v, own);
	}

	static void clickTopTab(Activity activity, View v, Class<?> own) {
		openScreen(activity, v, own, TOP_TAB_IDS, TOP_TAB_SCREENS);
	}

	static void clickBottomTab(Activity activity, View v, Class<?> own) {
		openScreen(activity, v, own, BOTTOM_TAB_IDS, BOTTOM_TAB_SCREENS);
	}

	/**
	 * ニュースボタンのバッジに件数を表示する(0件は非表示)
	 */
	static void setBadge(Activity activity, int badge) {
		TextView badgeView = (TextView) activity.findViewById(R.id.badge);
		// Layouts without a badge view are skipped without error.
		if (badgeView == null) {
			return;
		}
		badgeView.setText(String.valueOf(badge));
		// Only counts above zero show, so 3 displays "3" while 0 or a negative count hides the
		// badge and removes it from layout.
		badgeView.setVisibility(badge > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * 押されたタブの画面を開いてこの画面を閉じる(自画面のタブ、対象外のビューは何もしない)
	 */
	private static void openScreen(Activity activity, View v, Class<?> own, int[] ids, Class<?>[] screens) {
		for (int i = 0; i < ids.length; i++) {
			// Example: on NewsListActivity, bottom_btn3 matches index 2, but that screen is the
			// caller's own, so nothing happens; bottom_btn2 starts ShopListActivity and closes the
			// caller.
			if (v.getId() == ids[i] && screens[i] != own) {
				activity.startActivity(new Intent(activity, screens[i]));
				activity.finish();
				return;
			}
		}
	}
}
