/*
 * Expandable-list adapter for a two-level menu, backed directly by the caller's lists without
 * copying. Group i is mGroupList.get(i) and its children are mChildList.get(i), so both lists must
 * stay the same length and in the same order. Rows use the platform's built-in one-line layouts
 * and show only each MenuData's title. Ids are raw positions and are declared unstable.
 */
package jp.co.dratenix.r_ac.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.dratenix.r_ac.data.MenuData;

/**
 * その他メニュー(親子階層)のアダプタ
 */
public class ExMenuAdapter extends BaseExpandableListAdapter {
	private LayoutInflater layoutInflater_;
	private List<MenuData> mGroupList;
	private List<List<MenuData>> mChildList;

	/**
	 * The lists are stored as given, so a caller that changes them must call notifyDataSetChanged
	 * itself.
	 */
	public ExMenuAdapter(Context context, List<MenuData> groupList, List<List<MenuData>> childList) {
		layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGroupList = groupList;
		mChildList = childList;
	}

	@Override
	public int getGroupCount() {
		return mGroupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Throws IndexOutOfBoundsException when mChildList has fewer entries than mGroupList; a
		// group with no children needs an empty inner list, not a missing one.
		return mChildList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids equal positions, e.g. group 2 has id 2 and child 0 of any group has id 0, so child
		// ids repeat across groups; hasStableIds returns false, so the list doesn't rely on them
		// across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// 親メニュー
		if (convertView == null) {
			// Inflating against parent with attachToRoot false applies the parent's layout params
			// while leaving it to the list to add the row.
			convertView = layoutInflater_.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(mGroupList.get(groupPosition).getTitle());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		// 子メニュー
		if (convertView == null) {
			convertView = layoutInflater_.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1))
				.setText(mChildList.get(groupPosition).get(childPosition).getTitle());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child accepts taps, so the list's child click listener fires for every entry.
		return true;
	}
}
