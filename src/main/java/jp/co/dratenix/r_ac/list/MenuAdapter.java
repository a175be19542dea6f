/*
 * Single-level list adapter that shows one MenuData title per row, reusing the shop list's row
 * layout. The constructor copies the given items into the adapter's own list, and getView keeps
 * the title view in a ViewHolder stored in the row tag so recycled rows skip the lookup.
 */
package jp.co.dratenix.r_ac.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.data.MenuData;

/**
 * その他メニューのアダプタ(1行にメニュー名を表示)
 */
public class MenuAdapter extends ArrayAdapter<MenuData> {
	private LayoutInflater layoutInflater_;

	/**
	 * A null objects list throws at size(); duplicate entries are kept as separate rows.
	 */
	public MenuAdapter(Context context, int textViewResourceId, List<MenuData> objects) {
		// 呼び出し元のリストとは別のリストに詰め替える
		super(context, textViewResourceId, new ArrayList<MenuData>());
		layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int count = objects.size();
		for (int i = 0; i < count; i++) {
			add(objects.get(i));
		}
	}

	/* ViewHolder : オリジナルViewを保持するオブジェクト*/
	static class ViewHolder {
		TextView textView_title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuData menu = getItem(position);
		ViewHolder holder;

		//convertViewのnullチェックを行う
		if (convertView == null) {
			// The shop list's row layout is reused, so the title goes into the view with id
			// shoplist_name.
			convertView = layoutInflater_.inflate(R.layout.shoplist_item, null);

			//shoplist_item.xml からViewオブジェクトを取得
			holder = new ViewHolder();
			holder.textView_title = (TextView) convertView.findViewById(R.id.shoplist_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//Viewに情報をセット
		holder.textView_title.setText(menu.getTitle());

		return convertView;
	}

	/**
	 * 全行選択可
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
