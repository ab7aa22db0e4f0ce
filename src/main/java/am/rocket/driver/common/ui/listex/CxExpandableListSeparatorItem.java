package am.rocket.driver.common.ui.listex;

import am.rocket.driver.R;

import android.view.View;

/**
 * A heading that parts the rows of an expandable list; it does nothing on a click.
 */
public class CxExpandableListSeparatorItem extends CxExpandableListGroupItemTextBase<CxExpandableListChildItem> {

	public CxExpandableListSeparatorItem(String text) {
		super(text, null, R.layout.cx_list_separator);
	}

	@Override
	public void setupView(View view) {
		super.setupView(view);
		view.setClickable(true);
	}
}
