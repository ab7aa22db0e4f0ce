/*
 * Inflates cx_list_child_item or reuses a recycled view, then sets the text through setupView,
 * which subclasses can override.
 */
package am.rocket.driver.common.ui.listex;

import am.rocket.driver.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A child row of an expandable list: a text.
 */
public class CxExpandableListChildItem {

	protected String _text;

	public CxExpandableListChildItem(String text) {
		_text = text;
	}

	public String getText() {
		return _text;
	}

	public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
		// A recycled view is reused without a layout check, so every child view must come from
		// this layout.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.cx_list_child_item, parent, false);
		setupView(view);
		return view;
	}

	public void setupView(View view) {
		((TextView) view.findViewById(R.id.cx_list_item_text)).setText(_text);
	}
}
