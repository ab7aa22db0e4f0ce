package am.rocket.driver.common.ui.list;

import am.rocket.driver.R;

import android.view.View;
import android.widget.ImageView;

/**
 * A menu entry: an image and a text that can be clicked; a hidden one is left out of the menu.
 */
public abstract class MenuListItem extends CxListItemBase {

	private boolean _visible;
	private final int _drawableID;

	public MenuListItem(boolean visible, int drawableID) {
		_visible = visible;
		_drawableID = drawableID;
	}

	public boolean isVisible() {
		return _visible;
	}

	public void setVisible(boolean visible) {
		_visible = visible;
	}

	@Override
	public int getItemType() {
		return 1;
	}

	@Override
	public int getViewLayoutID() {
		return R.layout.cx_list_item_with_left_image;
	}

	@Override
	public boolean allowClick() {
		return true;
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		((ImageView) view.findViewById(R.id.cx_list_item_image)).setImageResource(_drawableID);
	}
}
