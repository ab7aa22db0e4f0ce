/*
 * A row with an icon and a text whose whole view calls the subclass's onClick when tapped.
 * setupView runs the image row's setup first, then attaches the one listener this instance holds,
 * so every view it sets up forwards clicks to the same onClick.
 */
package am.rocket.driver.common.ui.listex;

import am.rocket.driver.R;

import android.view.View;

/**
 * A group row with an image and a text that acts on a click (onClick) instead of expanding.
 */
public abstract class CxExpandableListGroupItemTextImageClickable<TChild extends CxExpandableListChildItem> extends CxExpandableListGroupItemTextImageSimple<TChild> {

	private final View.OnClickListener _clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The qualified this picks the row's abstract onClick, not the listener's own method
			// of the same name.
			CxExpandableListGroupItemTextImageClickable.this.onClick(view);
		}
	};

	public CxExpandableListGroupItemTextImageClickable(String text, int iconResID) {
		this(text, null, iconResID);
	}

	public CxExpandableListGroupItemTextImageClickable(String text, int iconResID, int layoutID) {
		super(text, null, iconResID, layoutID);
	}

	public CxExpandableListGroupItemTextImageClickable(String text, TChild child, int iconResID) {
		super(text, child, iconResID, R.layout.cx_list_item_with_left_image);
	}

	public abstract void onClick(View view);

	@Override
	public void setupView(View view) {
		super.setupView(view);
		view.setOnClickListener(_clickListener);
	}
}
