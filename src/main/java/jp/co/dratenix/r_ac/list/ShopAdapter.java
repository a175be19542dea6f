/*
 * Shows shops as a bulleted list of names. The constructor copies the given shops into the
 * adapter's own list, and getView fills a shoplist_item row, reusing views held in a ViewHolder
 * tag.
 */
package jp.co.dratenix.r_ac.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.dratenix.r_ac.R;
import jp.co.dratenix.r_ac.data.ShopData;

public class ShopAdapter extends ArrayAdapter<ShopData> implements SectionIndexer{
    private String[] sections;
    private LayoutInflater layoutInflater_;
    private HashMap<String, Integer> indexer = new HashMap<String, Integer>();


    public ShopAdapter(Context context, int textViewResourceId,
            List<ShopData> objects) {
        // A new empty list goes to the superclass, so the adds below fill the adapter's copy, not
        // the caller's list.
        super(context, textViewResourceId, new ArrayList<ShopData>());
        layoutInflater_ = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int count = objects.size();
        for(int i = 0; i < count; i++){
        	add(objects.get(i));
        }

        ArrayList<String> sectionList = new ArrayList<String>(indexer.keySet());
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    /* ViewHolder : オリジナルViewを保持するオブジェクト*/
    static class ViewHolder {
    	/**
    	 * Looked up once per inflated row and reused when the row is recycled.
    	 */
    	TextView textView_shopname;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ShopData shop = getItem(position);
        ViewHolder holder;

        //convertViewのnullチェックを行う
		if (convertView == null || convertView.getId() != R.layout.activity_shoplist) {
			convertView = layoutInflater_.inflate(R.layout.shoplist_item, null);

			//findViewById()等で shoplist_item.xml から各Viewオブジェクトを取得
			holder = new ViewHolder();
			holder.textView_shopname = (TextView) convertView
			        .findViewById(R.id.shoplist_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		//Viewに情報をセット
		holder.textView_shopname.setText("・" + shop.getName());

        return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		// Looks up the stored position for the key at that index of the sorted sections array.
		return indexer.get(sections[section]);
	}

	@Override
	public int getSectionForPosition(int arg0) {
		return 1;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}
	/**
	 * All rows are enabled, so shop rows respond to clicks.
	 */
	public boolean isEnabled(int position) {
		return true;
	}
}
