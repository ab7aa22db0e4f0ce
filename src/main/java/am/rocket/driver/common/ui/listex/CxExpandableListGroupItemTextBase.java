package am.rocket.driver.common.ui.listex;

import am.rocket.driver.R;

import android.view.View;
import android.widget.TextView;

/**
 * A group row with a text (the view cx_list_item_text of its layout) and at most one child row.
 * setText changes the value only; refreshText puts it into the view last set up.
 */
public abstract class CxExpandableListGroupItemTextBase<TChild extends CxExpandableListChildItem> extends CxExpandableListGroupItem {

	protected String _text;
	protected TChild _child;
	protected TextView _viewText;

	protected CxExpandableListGroupItemTextBase(String text, TChild child, int layoutID) {
		super(layoutID);
		_text = text;
		_child = child;
	}

	public String getText() {
		return _text;
	}

	public void setText(String text) {
		_text = text;
	}

	public void refreshText() {
		if (_viewText != null)
			_viewText.setText(_text);
	}

	@Override
	public int getChildrenCount() {
		return _child == null ? 0 : 1;
	}

	@Override
	public CxExpandableListChildItem getChild(int position) {
		return _child;
	}

	@Override
	public void setupView(View view) {
		super.setupView(view);
		_viewText = view.findViewById(R.id.cx_list_item_text);
		refreshText();
	}
}
