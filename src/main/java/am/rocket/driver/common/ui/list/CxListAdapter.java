/*
 * Holds its items in the order they were added, asks each for its view, view type and
 * clickability, and notifies the list on add and clear so it redraws.
 */
package am.rocket.driver.common.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of CxListItem: each item makes its view, and a click on an item that allows it goes to
 * the item.
 */
public class CxListAdapter extends BaseAdapter {

	/**
	 * The list keeps this many pools of recycled views; each getItemType must be 0 to 7, and the
	 * types used (0, 1, 3, 4, 5) fit.
	 */
	public static final int VIEW_TYPE_COUNT = 8;

	private final LayoutInflater _inflater;
	private final List<CxListItem> _items = new ArrayList<CxListItem>();

	public CxListAdapter(Context context) {
		_inflater = LayoutInflater.from(context);
	}

	public void add(CxListItem item) {
		_items.add(item);
		notifyDataSetChanged();
	}

	public void clear() {
		_items.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public CxListItem getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when items are added or cleared.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		return _items.get(position).getItemType();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the list ask isEnabled row by row, so separators and info rows are not
		// selectable.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return _items.get(position).allowClick();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CxListItem item = _items.get(position);
		View view = item.getView(_inflater, convertView, parent);
		// The listener is set or removed on every call because a recycled view may come from a
		// clickable row; without the else, a non-clickable row would keep that listener.
		if (item.allowClick()) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					item.onItemClick(v);
				}
			});
		} else {
			view.setOnClickListener(null);
			view.setClickable(false);
		}
		return view;
	}
}
