package am.rocket.driver.common.ui.list;

import am.rocket.driver.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * An item shown as a text in a layout (by default cx_list_item). A recycled view is reused only
 * when it was made from the same layout.
 */
public abstract class CxListItemBase implements CxListItem {

	public abstract String getItemText();

	@Override
	public int getItemType() {
		return 0;
	}

	public int getViewLayoutID() {
		return R.layout.cx_list_item;
	}

	public int getTextViewID() {
		return R.id.cx_list_item_text;
	}

	@Override
	public boolean allowClick() {
		return false;
	}

	@Override
	public void onItemClick(View view) {
	}

	@Override
	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		int layoutID = getViewLayoutID();
		View view = convertView;
		if (view == null || !Integer.valueOf(layoutID).equals(view.getTag(R.id.cx_list_item_layout))) {
			view = inflater.inflate(layoutID, parent, false);
			view.setTag(R.id.cx_list_item_layout, layoutID);
		}
		initView(view);
		return view;
	}

	protected void initView(View view) {
		TextView text = view.findViewById(getTextViewID());
		if (text != null)
			text.setText(getItemText());
	}
}
