package am.rocket.driver.common.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An item of a CxListAdapter: it makes its own view and takes its own clicks.
 */
public interface CxListItem {

	/**
	 * The view type of the item in the list (0 to CxListAdapter.VIEW_TYPE_COUNT - 1).
	 */
	int getItemType();

	View getView(LayoutInflater inflater, View convertView, ViewGroup parent);

	boolean allowClick();

	void onItemClick(View view);
}
