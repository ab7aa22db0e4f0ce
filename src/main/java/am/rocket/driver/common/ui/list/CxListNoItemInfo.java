package am.rocket.driver.common.ui.list;

import am.rocket.driver.R;

/**
 * Tells that a part of a list has no items.
 */
public class CxListNoItemInfo extends CxListItemBase {

	private final String _text;

	public CxListNoItemInfo(String text) {
		_text = text;
	}

	@Override
	public String getItemText() {
		return _text;
	}

	@Override
	public int getItemType() {
		return 5;
	}

	@Override
	public int getViewLayoutID() {
		return R.layout.cx_list_no_item_info;
	}
}
