package am.rocket.driver.common.ui.list;

import am.rocket.driver.R;

/**
 * A thin heading that parts groups of items (its text may be empty).
 */
public class CxListSeparatorLight extends CxListItemBase {

	private final String _text;

	public CxListSeparatorLight(String text) {
		_text = text;
	}

	@Override
	public String getItemText() {
		return _text;
	}

	@Override
	public int getItemType() {
		return 4;
	}

	@Override
	public int getViewLayoutID() {
		return R.layout.cx_list_separator_light;
	}
}
