package am.rocket.driver.common.ui.list;

import am.rocket.driver.R;

/**
 * A thin heading that parts groups of items (its text may be empty).
 */
public class CxListSeparatorLight extends CxListSeparator {

	public CxListSeparatorLight(String text) {
		super(text);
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
