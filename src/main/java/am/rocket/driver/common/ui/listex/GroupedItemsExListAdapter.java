/*
 * Turns a flat list of named items into an expandable list. refreshData groups the items by the
 * converter's string into parallel lists of group names and item lists, and the adapter methods
 * read those lists by position. Given views are reused, and setupGroup and setupChild fill them;
 * subclasses may override both. The selected item is matched by identity when rows are drawn.
 * setSelection redraws the list, while setSelectedItem does not.
 */
package am.rocket.driver.common.ui.listex;

import am.rocket.driver.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.utils.ItemConverter;

/**
 * An expandable list of items under the groups their converter names, the groups in the order
 * their first items come in. One item can be the selected one: its row shows the selected image,
 * the others the image. A layout or image given as -1 is the default one (or none).
 */
public class GroupedItemsExListAdapter<T extends NamedItem> extends BaseExpandableListAdapter {

	private final LayoutInflater _inflater;
	private final ItemConverter<T, String> _groupConverter;
	private final int _childLayoutID;
	private final int _groupLayoutID;
	private final int _imageID;
	private final int _selectedImageID;
	/**
	 * Parallel lists: _children.get(i) holds the items of the group named _groups.get(i).
	 */
	private final List<String> _groups = new ArrayList<String>();
	private final List<List<T>> _children = new ArrayList<List<T>>();
	private T _selectedItem;

	public GroupedItemsExListAdapter(Context context, List<T> items, ItemConverter<T, String> groupConverter, int childLayoutID,
			int groupLayoutID, int imageID, int selectedImageID) {
		_inflater = LayoutInflater.from(context);
		_groupConverter = groupConverter;
		// A layout given as -1 picks the default one, while an image of -1 is kept as it is and
		// later hides the image.
		_childLayoutID = childLayoutID == -1 ? R.layout.cx_list_item_with_left_image : childLayoutID;
		_groupLayoutID = groupLayoutID == -1 ? R.layout.cx_list_group_header : groupLayoutID;
		_imageID = imageID;
		_selectedImageID = selectedImageID;
		refreshData(items);
	}

	/**
	 * Groups the items anew.
	 */
	public void refreshData(List<T> items) {
		_groups.clear();
		_children.clear();
		if (items != null)
			for (T item : items) {
				String group = _groupConverter.convert(item);
				// Each item costs a search over the groups found so far, and names are compared
				// with equals. Example: items in groups A, B, A give the groups [A, B], with A
				// holding the first and third item.
				int index = _groups.indexOf(group);
				if (index < 0) {
					_groups.add(group);
					_children.add(new ArrayList<T>());
					index = _groups.size() - 1;
				}
				_children.get(index).add(item);
			}
		// Runs even when items is null, which leaves zero groups and an empty list.
		notifyDataSetChanged();
	}

	/**
	 * Returns the live list, so changes made through it do not call notifyDataSetChanged.
	 */
	public List<List<T>> getChildren() {
		return _children;
	}

	public T getSelectedItem() {
		return _selectedItem;
	}

	/**
	 * Does not notify the list, so rows show the change only when they are next drawn.
	 */
	public void setSelectedItem(T item) {
		_selectedItem = item;
	}

	/**
	 * The item clicked (in the row v) becomes the selected one.
	 */
	public void setSelection(T item, View v) {
		// The redraw lets the old and new selected rows swap their images.
		_selectedItem = item;
		notifyDataSetChanged();
	}

	/**
	 * The index of the group holding the item, or -1.
	 */
	public int getGroupIndexByItem(T item) {
		// contains compares with equals, unlike the identity check that setupChild uses for the
		// selected item.
		for (int i = 0; i < _children.size(); i++)
			if (_children.get(i).contains(item))
				return i;
		return -1;
	}

	@Override
	public int getGroupCount() {
		return _groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return _children.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return _groups.get(groupPosition);
	}

	@Override
	public T getChild(int groupPosition, int childPosition) {
		return _children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child IDs are the items' own IDs, while group IDs are positions. hasStableIds is false,
		// so the list does not rely on either across refreshes.
		return getChild(groupPosition, childPosition).ID;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : _inflater.inflate(_groupLayoutID, parent, false);
		setupGroup(view, getGroup(groupPosition));
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : _inflater.inflate(_childLayoutID, parent, false);
		setupChild(view, getChild(groupPosition, childPosition));
		return view;
	}

	protected void setupGroup(View groupView, String groupName) {
		((TextView) groupView.findViewById(R.id.cx_list_item_text)).setText(groupName);
	}

	protected void setupChild(View childView, T item) {
		((TextView) childView.findViewById(R.id.cx_list_item_text)).setText(item.Name);
		ImageView image = childView.findViewById(R.id.cx_list_item_image);
		// The match is by reference, so an equal item from a newer refreshData shows the plain
		// image until that same object is selected.
		int imageID = item == _selectedItem ? _selectedImageID : _imageID;
		if (image != null) {
			// The visibility is set every time because a reused view may have been hidden for
			// another item.
			image.setVisibility(imageID == -1 ? View.GONE : View.VISIBLE);
			if (imageID != -1)
				image.setImageResource(imageID);
		}
	}
}
