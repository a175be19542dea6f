/*
 * Builds a schedule list with a header row before each run of entries that share a date. The
 * constructor walks the input in order and inserts a separator item flagged by setSepFlg before
 * each new date. It records each separator's adapter position per date in indexer, whose sorted
 * keys become the sections that getPositionForSection resolves. getView renders separators from
 * the separator layout and other entries as their treatment text.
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
import jp.co.dratenix.r_ac.data.ScheduleData;

public class ScheduleAdapter extends ArrayAdapter<ScheduleData> implements SectionIndexer {
	private String[] sections;
	private int separetorResourceId = R.layout.pointlist_sep;
    private LayoutInflater layoutInflater_;

	private HashMap<String, Integer> indexer = new HashMap<String, Integer>();

	public ScheduleAdapter(Context context, int textViewResourceId,
			List<ScheduleData> objects) {
		super(context, textViewResourceId, new ArrayList<ScheduleData>());
        layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int count = objects.size();

		int separetorCount = 0;
		String tmpStr = "";
		for (int i = 0; i < count; i++){
			ScheduleData data = objects.get(i);

			String key = data.getDate();
			// A new section starts only when the date differs from the previous entry's, compared
			// ignoring case, so entries sharing a date sit under one header only if they are
			// adjacent.
			if(!key.equalsIgnoreCase(tmpStr)) {
				ScheduleData separator = new ScheduleData();
				separator.setSepFlg(true);
				separator.setDate(data.getDate());
				// Each earlier separator shifts positions by one. For dates A, A, B the separator
				// for A is at 0 and the one for B at 2 + 1 = 3. A date that appears again after
				// another date overwrites its indexer entry with the later separator.
				indexer.put(key, (i+separetorCount));
				add(separator);
				separetorCount++;

				tmpStr = key; //keyの更新
			}
			add(objects.get(i));
		}

        ArrayList<String> sectionList = new ArrayList<String>(indexer.keySet());
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
	}

    /* カスタムViewHolder */
    static class ViewHolder {
        TextView textView_treatment;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

    	 ScheduleData data = getItem(position);
    	 ViewHolder holder;

    	 //convertViewのnullチェックを行う
		if (convertView == null || convertView.getId() != R.layout.activity_schedule) {
			convertView = layoutInflater_.inflate(R.layout.schedulelist_item, null);

			//findViewById()等で schedulelist_item.xml から各Viewオブジェクトを取得
			holder = new ViewHolder();
			holder.textView_treatment = (TextView) convertView
			        .findViewById(R.id.schedulelist_treatment);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (data.isSepFlg()) {
			// Separator rows get a freshly inflated separator view, which is returned in place of
			// the holder row.
			convertView = layoutInflater_.inflate(separetorResourceId, null);
			TextView text = (TextView)convertView.findViewById(R.id.listView_initial);
			text.setText(data.getDate());
		} else {
			holder.textView_treatment.setText(data.getTreatment());
		}
        return convertView;
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the separator position stored for the date at that index of the sorted sections.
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
	 * Prints the shop name and treatment to standard output.
	 */
	public void display(ScheduleData data) {
		System.out.println("店舗名：" + data.getShopName());
		System.out.println("施術名" + data.getTreatment());
	}

	/**
	 * No row is clickable, separators included.
	 */
	public boolean isEnabled(int position) {
		return false;
	}

}
