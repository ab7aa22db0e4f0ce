package am.rocket.driver.common.ui.listex;

import am.rocket.driver.R;

import android.view.View;
import android.widget.TextView;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.utils.ItemConverter;

/**
 * A list row holding a group of up to three items side by side (layout cx_list_item_grouped), one
 * of which may be the selected one. The subclass gives a click listener for each place.
 */
public abstract class GroupedListItemBase<TItem extends NamedItem> {

	private static final int[] ITEM_VIEW_IDS = { R.id.text, R.id.text2, R.id.text3 };

	/**
	 * The items by place; the places after the last item are null.
	 */
	public final TItem[] Items;
	private final ItemConverter<TItem, String> _nameConverter;
	private final ClickListenerBase[] _clickListeners;
	private int _selectedIndex;

	/**
	 * nameConverter gives an item's text; null takes its name.
	 */
	public GroupedListItemBase(ItemConverter<TItem, String> nameConverter, int selectedIndex, TItem[] items) {
		_nameConverter = nameConverter;
		_selectedIndex = selectedIndex;
		Items = items;
		_clickListeners = createClickListeners();
	}

	protected abstract ClickListenerBase[] createClickListeners();

	/**
	 * The place of the selected item in the row, or -1.
	 */
	public int getSelectedIndex() {
		return _selectedIndex;
	}

	/**
	 * The item with the ID becomes the row's selected one; a row without it has none.
	 */
	public boolean checkIsCurrent(Long id) {
		_selectedIndex = -1;
		for (int i = 0; i < Items.length; i++)
			if (Items[i] != null && id != null && Items[i].ID == id)
				_selectedIndex = i;
		return _selectedIndex >= 0;
	}

	public void setupView(View view) {
		for (int i = 0; i < ITEM_VIEW_IDS.length; i++) {
			TextView text = view.findViewById(ITEM_VIEW_IDS[i]);
			TItem item = i < Items.length ? Items[i] : null;
			text.setVisibility(item == null ? (i < Items.length ? View.INVISIBLE : View.GONE) : View.VISIBLE);
			text.setText(item == null ? null : _nameConverter == null ? item.Name : _nameConverter.convert(item));
			text.setSelected(i == _selectedIndex);
			text.setOnClickListener(item == null ? null : _clickListeners[i]);
		}
	}

	/**
	 * The click on one place of the row.
	 */
	protected static abstract class ClickListenerBase implements View.OnClickListener {

		protected final int _index;

		public ClickListenerBase(int index) {
			_index = index;
		}
	}
}
