/*
 * Shows clinics as a list of names, one list_item row per clinic. The constructor copies the given
 * clinics into the adapter's own list, and getView fills or reuses a row through a ViewHolder kept
 * in the view's tag.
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
import jp.co.dratenix.r_ac.data.ClinicData;

public class SelectClinicAdapter
        extends ArrayAdapter<ClinicData> implements SectionIndexer {
    private String[] sections;
    private LayoutInflater layoutInflater_;
    private HashMap<String, Integer> indexer = new HashMap<String, Integer>();

    public SelectClinicAdapter(Context context, int textViewResourceId,
                       List<ClinicData> objects) {
        // Passing a new empty list leaves the caller's list unchanged; the adds below fill the
        // adapter's copy.
        super(context, textViewResourceId, new ArrayList<ClinicData>());
        layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int count = objects.size();
        for (int i = 0; i < count; i++){
            add(objects.get(i));
        }

        ArrayList<String> sectionList = new ArrayList<String>(indexer.keySet());
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);
    }

    /* カスタムViewHolder */
    static class ViewHolder {
        /**
         * Found once per inflated row and reused when the row is recycled.
         */
        TextView textView_clinicname;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClinicData clinic = getItem(position);
        ViewHolder holder;

        //convertViewのnullチェックを行う
        if (convertView == null || convertView.getId() != R.layout.activity_select_clinic) {
            convertView = layoutInflater_.inflate(R.layout.list_item, null);

            //findViewById()等で list_item.xml から各Viewオブジェクトを取得
            holder = new ViewHolder();
            holder.textView_clinicname = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        //Viewに情報をセット
        holder.textView_clinicname.setText(clinic.getName());

        return convertView;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the position stored in indexer for the key at that index of the sorted sections
        // array.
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
     * Every row is enabled, so clinic rows respond to clicks.
     */
    public boolean isEnabled(int position) {
        return true;
    }

}
