/*
 * List adapter that shows each clinic as a row with its name, an unread-count badge and an
 * optional icon decoded from raw image bytes. The constructor copies the caller's items into a
 * list the adapter owns. getView inflates a row only when the list has none to recycle, keeps the
 * looked-up views in a ViewHolder stored in the row's tag, and rebinds data on every call.
 */
package jp.co.dratenix.r_ac.list;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.data.ClinicData;

/**
 * マイクリニック一覧のアダプタ(アイコン・クリニック名・バッジ件数を表示)
 */
public class ClinicAdapter extends ArrayAdapter<ClinicData> {
	private LayoutInflater layoutInflater_;

	/**
	 * Adding through add() fills the adapter's own list, so later changes to the caller's list
	 * don't reach the adapter; a null objects list throws at size().
	 */
	public ClinicAdapter(Context context, int textViewResourceId, List<ClinicData> objects) {
		// 呼び出し元のリストとは別のリストに詰め替える
		super(context, textViewResourceId, new ArrayList<ClinicData>());
		layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int count = objects.size();
		for (int i = 0; i < count; i++) {
			add(objects.get(i));
		}
	}

	/* ViewHolder : オリジナルViewを保持するオブジェクト*/
	static class ViewHolder {
		ImageView imageView_icon;
		TextView textView_name;
		TextView textView_badge;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ClinicData clinic = getItem(position);
		ViewHolder holder;

		//convertViewのnullチェックを行う
		if (convertView == null) {
			// Inflated with a null parent, so layout params declared on the item layout's root are
			// not applied.
			convertView = layoutInflater_.inflate(R.layout.listview_item, null);

			//listview_item.xml から各Viewオブジェクトを取得
			holder = new ViewHolder();
			holder.imageView_icon = (ImageView) convertView.findViewById(R.id.clinic_icon);
			holder.textView_name = (TextView) convertView.findViewById(R.id.clinic_name);
			holder.textView_badge = (TextView) convertView.findViewById(R.id.clinic_badge);
			// Storing the holder in the tag lets a recycled row skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//Viewに情報をセット
		holder.textView_name.setText(clinic.getName());

		// バッジ件数(0件は非表示)
		if (clinic.getBadge() > 0) {
			holder.textView_badge.setText(String.valueOf(clinic.getBadge()));
			holder.textView_badge.setVisibility(View.VISIBLE);
		} else {
			holder.textView_badge.setVisibility(View.GONE);
		}

		// アイコン(画像データがない場合は非表示)
		byte[] icon = clinic.getIconImgDataByte();
		// Decoding runs on every bind, on the UI thread; bytes that BitmapFactory cannot decode
		// give a null bitmap, which leaves the icon empty but still VISIBLE.
		if (icon != null) {
			holder.imageView_icon.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
			holder.imageView_icon.setVisibility(View.VISIBLE);
		} else {
			holder.imageView_icon.setVisibility(View.GONE);
		}

		return convertView;
	}
}
