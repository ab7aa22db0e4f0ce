package am.rocket.driver.common.ui.listex;

import am.rocket.driver.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A group row of an expandable list, made from its layout. refresh takes the item's values anew,
 * setupView puts them into a view; a recycled view is reused only when it was made from the same
 * layout. A group has no child rows unless a subclass gives them.
 */
public abstract class CxExpandableListGroupItem {

	private final int _layoutID;

	protected CxExpandableListGroupItem(int layoutID) {
		_layoutID = layoutID;
	}

	public int getLayoutID() {
		return _layoutID;
	}

	public int getChildrenCount() {
		return 0;
	}

	public CxExpandableListChildItem getChild(int position) {
		return null;
	}

	public void refresh() {
	}

	public void setupView(View view) {
	}

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null || !Integer.valueOf(_layoutID).equals(view.getTag(R.id.cx_list_item_layout))) {
			view = inflater.inflate(_layoutID, parent, false);
			view.setTag(R.id.cx_list_item_layout, _layoutID);
		}
		// a recycled view may come from a row that hid itself
		view.setVisibility(View.VISIBLE);
		setupView(view);
		return view;
	}
}
