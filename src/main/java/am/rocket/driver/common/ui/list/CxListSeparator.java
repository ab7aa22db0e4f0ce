package am.rocket.driver.common.ui.list;

import am.rocket.driver.R;

/**
 * A heading that parts the items of a list.
 */
public class CxListSeparator extends CxListItemBase {

	private final String _text;

	public CxListSeparator(String text) {
		_text = text;
	}

	@Override
	public String getItemText() {
		return _text;
	}

	@Override
	public int getItemType() {
		return 3;
	}

	@Override
	public int getViewLayoutID() {
		return R.layout.cx_list_separator;
	}
}
