/*
 * A group row with an icon beside its text. setupView lets the base set up the text view, then
 * sets the icon only if the layout has an image view. The two-argument constructor uses the
 * left-image layout and no child.
 */
package am.rocket.driver.common.ui.listex;

import am.rocket.driver.R;

import android.view.View;
import android.widget.ImageView;

/**
 * A group row with an image on the left of its text.
 */
public class CxExpandableListGroupItemTextImageSimple<TChild extends CxExpandableListChildItem> extends CxExpandableListGroupItemTextBase<TChild> {

	private final int _iconResID;

	public CxExpandableListGroupItemTextImageSimple(String text, int iconResID) {
		this(text, null, iconResID, R.layout.cx_list_item_with_left_image);
	}

	public CxExpandableListGroupItemTextImageSimple(String text, TChild child, int iconResID, int layoutID) {
		super(text, child, layoutID);
		_iconResID = iconResID;
	}

	@Override
	public void setupView(View view) {
		super.setupView(view);
		ImageView image = view.findViewById(R.id.cx_list_item_image);
		if (image != null)
			image.setImageResource(_iconResID);
	}
}
