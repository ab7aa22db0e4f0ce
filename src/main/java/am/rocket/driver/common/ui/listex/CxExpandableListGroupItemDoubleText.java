/*
 * A group row that adds an icon and a second, smaller text to the base row's text. setupView lets
 * the base fill the main text first, then sets the icon if the layout has an image view and keeps
 * the extra text view. setExtraText only stores the value, so refreshExtraText must follow to show
 * it.
 */
package am.rocket.driver.common.ui.listex;

import am.rocket.driver.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A group row with an image, a text and a second, smaller text (cx_list_item_extra_text).
 */
public class CxExpandableListGroupItemDoubleText<TChild extends CxExpandableListChildItem> extends CxExpandableListGroupItemTextBase<TChild> {

	protected String _extraText;
	protected TextView _viewExtraText;
	private final int _iconResID;

	public CxExpandableListGroupItemDoubleText(String text, String extraText, TChild child, int layoutID, int iconResID) {
		super(text, child, layoutID);
		_extraText = extraText;
		_iconResID = iconResID;
	}

	public void setExtraText(String extraText) {
		_extraText = extraText;
	}

	public void refreshExtraText() {
		if (_viewExtraText != null)
			_viewExtraText.setText(_extraText);
	}

	@Override
	public void setupView(View view) {
		super.setupView(view);
		ImageView image = view.findViewById(R.id.cx_list_item_image);
		if (image != null)
			image.setImageResource(_iconResID);
		// Kept so that refreshExtraText can update this row later without another setupView;
		// before any setup it stays null and refreshing does nothing.
		_viewExtraText = view.findViewById(R.id.cx_list_item_extra_text);
		refreshExtraText();
	}
}
