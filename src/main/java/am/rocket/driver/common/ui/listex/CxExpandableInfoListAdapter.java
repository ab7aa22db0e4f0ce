/*
 * Reads group rows straight from the list it was given, asking each group for its children and
 * each row for its own view. Nothing is copied, so the caller's changes show after
 * notifyDataSetChanged. Child rows are never selectable.
 */
package am.rocket.driver.common.ui.listex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

/**
 * An expandable list over the caller's list of group rows: each row makes its own view and gives
 * its child rows. The caller changes the list and then calls notifyDataSetChanged.
 */
public class CxExpandableInfoListAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater _inflater;
	/**
	 * The caller's list itself, so reads always see its current contents.
	 */
	private final List<? extends CxExpandableListGroupItem> _items;

	public CxExpandableInfoListAdapter(Context context, List<? extends CxExpandableListGroupItem> items) {
		_inflater = LayoutInflater.from(context);
		_items = items;
	}

	@Override
	public int getGroupCount() {
		return _items.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return _items.get(groupPosition).getChildrenCount();
	}

	@Override
	public CxExpandableListGroupItem getGroup(int groupPosition) {
		return _items.get(groupPosition);
	}

	@Override
	public CxExpandableListChildItem getChild(int groupPosition, int childPosition) {
		// Base groups give null children, but their getChildrenCount is 0, so the list asks for
		// none.
		return _items.get(groupPosition).getChild(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions; hasStableIds is false so the list does not rely on them across
		// changes.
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
		// The group decides whether a recycled view suits it; CxExpandableListGroupItem.getView
		// checks the layout tag.
		return _items.get(groupPosition).getView(_inflater, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The child item makes its own view, so a subclass can change its setupView.
		return getChild(groupPosition, childPosition).getView(_inflater, convertView, parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
