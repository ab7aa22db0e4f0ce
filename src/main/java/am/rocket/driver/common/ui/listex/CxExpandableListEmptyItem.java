package am.rocket.driver.common.ui.listex;

import am.rocket.driver.R;

import android.view.View;

/**
 * Tells that a part of an expandable list has no rows: a title and an explanation under it.
 */
public class CxExpandableListEmptyItem extends CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> {

	public CxExpandableListEmptyItem(String title, String text) {
		super(title, text, null, R.layout.cx_list_empty_item, 0);
	}

	@Override
	public void setupView(View view) {
		super.setupView(view);
		view.setClickable(true);
	}
}
