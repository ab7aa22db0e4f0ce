/*
 * Single-choice dialog whose list shows several items per row. The constructor cuts the input list
 * into consecutive rows of groupSize items, each wrapped in a GroupedListItem that records which
 * of its slots holds the preselected item. setupContentView puts these rows into a single-choice
 * ListView and checks the preselected row. Clicking a slot calls updateSelectedItem, which moves
 * the checked row to the row holding that item. OK reports the chosen item's index in the flat
 * input list.
 */
package am.rocket.driver.common.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.listex.GroupedListItemBase;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.utils.Action1;

/**
 * Выбор одного элемента из списка, элементы которого разбиты на строки-группы.
 *
 * @param <TItem> тип элемента списка
 */
public abstract class CxDialogSingleChoiceGrouped<TItem extends NamedItem> extends CxDialogSingleChoiceBase
{

    private final LayoutInflater    _inflater;
    private final List<GroupedListItem> _listItems;
    private final Action1<Integer>             _okAction;
    private final ArrayAdapter<GroupedListItem> _adapter;
    private ListView _listView;
    /**
     * Row of the preselected item; stays 0 when selectedItem is not found in the list.
     */
    private int _selectedIndex;

    protected CxDialogSingleChoiceGrouped(Context context, boolean cancelable, String title, List<TItem> items_, TItem selectedItem, Action1<Integer> okAction, Action1<Boolean> cancelAction, int groupSize)
    {
        super(context, cancelable, title,cancelAction);

        // A null or empty list is rejected, so at least one row always exists.
        if (items_ == null)
            throw new CxNullArgumentException("items_");
        if (items_.isEmpty())
            throw new CxInvalidArgumentException("items_", "Items list is empty");

        _okAction = okAction;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _listItems = new ArrayList<GroupedListItem>();
        Iterator<TItem> iterator = items_.iterator();
        while (iterator.hasNext())
        {
            // A fresh array is used for each row, and the last row may be partly filled. For
            // example, 7 items with groupSize 3 give rows [0,1,2], [3,4,5] and [6,null,null].
            TItem[] items = createItemsArray(groupSize);
            int selectedIndex = -1;
            for (int i = 0; i < items.length && iterator.hasNext(); i++)
            {
                items[i] = iterator.next();
                // Matched by reference, not by equals; the match records both the row and the slot
                // within it.
                if (selectedItem == items[i])
                {
                    _selectedIndex = _listItems.size();
                    selectedIndex = i;
                }
            }
            _listItems.add(new GroupedListItem(selectedIndex, items));
        }
        _adapter = new ArrayAdapter<GroupedListItem>(getContext(), R.layout.cx_list_item_grouped, R.id.text, _listItems)
        {


            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = convertView;

                if(v == null) {
                    v = _inflater.inflate(R.layout.cx_list_item_grouped, parent, false);
                }
                // The field is assigned once construction ends, and rows are requested only after
                // setAdapter runs in setupContentView.
                if(_adapter != null) {
                    GroupedListItem item = _adapter.getItem(position);
                    if(item != null)
                    {
                        // Binds this row's items to the new or recycled view.
                        item.setupView(v);
                    }
                }
                return v;
            }

        };
    }

    @Override
    protected void setupContentView()
    {
        LinearLayout frame_content = findViewById(R.id.contentPanel);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.dialog_list_view, frame_content);

        _listView = findViewById(R.id.listView);
        _listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _listView.setAdapter(_adapter);

        // Scrolls to and checks the preselected row, which is row 0 when nothing matched.
        _listView.setSelection(_selectedIndex);
        _listView.setItemChecked(_selectedIndex, true);
    }

    @Override
    protected void onOkClick()
    {

        // The index of the item in the whole list, from its row and its place in the row. It is
        // -1 when no row is checked or the checked row has no selected item.
        int row = _listView.getCheckedItemPosition();
        GroupedListItem rowItem = row < 0 ? null : _listItems.get(row);
        // Every row array has length groupSize from createItemsArray, so row times length plus
        // slot gives the flat index. For example, with groupSize 3, row 2 slot 1 gives 2*3+1 = 7.
        int selectedIndex = rowItem == null || rowItem.getSelectedIndex() < 0 ? -1 : row * rowItem.Items.length + rowItem.getSelectedIndex();
        dismiss();
        if (_okAction != null)
            _okAction.perform(selectedIndex);
    }

	private void updateSelectedItem(TItem selectedItem) {
        if(_listItems == null) {
            return;
        }
		Iterator<GroupedListItem> iterator = _listItems.iterator();
		int i = 0;
		while(iterator.hasNext()) {
			GroupedListItem item = iterator.next();
			// Each row is checked against the clicked item's ID; if several rows match, the last
			// one becomes _selectedIndex.
			if(item.checkIsCurrent(selectedItem == null ? null : selectedItem.ID)) {
				_selectedIndex = i;
                if(_listView != null) {
                    _listView.setSelection(_selectedIndex);
                    _listView.setItemChecked(_selectedIndex, true);
                }
			}
            ++i;
		}

        // Redraws the rows so that they show the new selection.
        if(_adapter != null)
            _adapter.notifyDataSetChanged();
	}

    /**
     * Subclasses build a TItem array of the given length, since Java cannot create a generic array
     * directly.
     */
    protected abstract TItem[] createItemsArray(int size);

    class GroupedListItem extends GroupedListItemBase<TItem>
    {

        public GroupedListItem(int selectedIndex, TItem[] items)
        {
            super(null,selectedIndex,items);
        }

        @Override
        protected ClickListenerBase[] createClickListeners() {
            // One listener for each of slots 0, 1 and 2, so only the first three slots of a row
            // react to clicks.
            return new ClickListenerBase[]{
                    new ClickListener(0),
                    new ClickListener(1),
                    new ClickListener(2)
            };
        }

        class ClickListener extends ClickListenerBase
        {

            public ClickListener(int index)
            {
                super(index);
            }

            @Override
            public void onClick(View v)
            {
				// Empty trailing slots of a partly filled row are null and ignore clicks.
				TItem item = Items[_index];
				if(item != null)
                    updateSelectedItem(item);
            }
        }

    }

}
