/*
 * Single-choice dialog that shows items in an expandable list, grouped by names from
 * groupNameConverter through GroupedItemsExListAdapter. The constructor fills the adapter and sets
 * the first selection. That is the item at the given index when the index is valid, otherwise, if
 * allowed, the first child of the first group. setupContentView expands either all groups or only
 * the group holding the selection. A child click makes that item the selection and, with
 * singleClick, confirms at once. setupChild and setupGroup are empty hooks that subclasses
 * override to decorate rows after the adapter's own binding.
 */
package am.rocket.driver.common.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.listex.GroupedItemsExListAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.ItemConverter;

public class CxGroupDialogSingleChoice<TItem extends NamedItem> extends CxDialogSingleChoiceBase
{
    private final boolean                   _expand;
    private final Action1<TItem>           _okAction;
    protected final GroupedItemsExListAdapter<TItem>    _adapter;
    private ExpandableListView      _listViewEx;
    private final boolean           _singleClick;

    public CxGroupDialogSingleChoice(Context context, boolean cancelable, String title, List<TItem> items_, int currentSelectedResourceIndex, Action1<TItem> okAction, Action1<Boolean> cancelAction, ItemConverter<TItem, String> groupNameConverter, int groupViewResId, int imageResId, int selectedImageResId, boolean expand, boolean singleClick)
    {
        // This shorter constructor uses the default captions and selects the first item when the
        // index is not valid.
        this(   context,
                cancelable,
                title,
                items_,
                currentSelectedResourceIndex,
                "Ок",
                "Отмена",
                okAction,
                cancelAction,
                groupNameConverter,
                groupViewResId,
                imageResId,
                selectedImageResId,
                expand,
                singleClick,
                true);
    }

    public CxGroupDialogSingleChoice(Context context, boolean cancelable, String title, List<TItem> items_, int currentSelectedResourceIndex,
                                     String okText, String cancelText,
                                     Action1<TItem> okAction, Action1<Boolean> cancelAction,
                                     ItemConverter<TItem, String> groupNameConverter, int groupViewResId,
                                     int imageResId, int selectedImageResId, boolean expand, boolean singleClick, boolean selectFirstIfNoneSelected)
    {
        super(context, cancelable, title, null, okText, cancelText,cancelAction);
        if (items_ == null)
            throw new CxNullArgumentException("items_");
        if(items_.size() == 0)
            throw new CxInvalidArgumentException("items_", "Items list is empty");

        // The overrides keep the adapter's own binding and then call the dialog's hooks, so
        // subclasses only add to each row.
        _adapter = new GroupedItemsExListAdapter<TItem>(context, items_, groupNameConverter, -1, groupViewResId, imageResId, selectedImageResId)
        {
            @Override
            protected void setupChild(View childView, TItem item)
            {
                super.setupChild(childView, item);
                CxGroupDialogSingleChoice.this.setupChild(childView, item);
            }

            @Override
            protected void setupGroup(View groupView, String groupName)
            {
                super.setupGroup(groupView, groupName);
                CxGroupDialogSingleChoice.this.setupGroup(groupView, groupName);
            }

        };
        _adapter.refreshData(items_);
        // An index out of range, including -1, falls through to the first-item rule; for example,
        // index 5 with 3 items.
        if ((currentSelectedResourceIndex >= 0) && (currentSelectedResourceIndex < items_.size()))
            _adapter.setSelectedItem(items_.get(currentSelectedResourceIndex));
        else if(_adapter.getGroupCount() > 0 && selectFirstIfNoneSelected)
        {
            // The first child of the first group in the adapter's grouping, which is not
            // necessarily the first input item.
            _adapter.setSelectedItem(_adapter.getChildren().get(0).get(0));
        }

        _okAction = okAction;
        _expand = expand;
        _singleClick = singleClick;
    }

    @Override
    protected void setupContentView()
    {
        LinearLayout frame_content = findViewById(R.id.contentPanel);

        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.dialog_list_view_ex, frame_content);

        _listViewEx = findViewById(R.id.listViewEx);
        _listViewEx.setAdapter(_adapter);

        if(_expand)
        {
            int groupCount = _adapter.getGroupCount();
            for (int i = 0; i < groupCount; i++)
                _listViewEx.expandGroup(i);
        }
        else
        {
            TItem selectedItem = _adapter.getSelectedItem();
            // With no selection, groupIndex is -1 and all groups stay collapsed.
            int groupIndex = selectedItem != null ? _adapter.getGroupIndexByItem(selectedItem) : -1;
            if(groupIndex >= 0)
                _listViewEx.expandGroup(groupIndex);
        }

        _listViewEx.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // Looks up the clicked item through the adapter's per-group child lists, using the
                // positions the list reports.
                TItem itemAtPosition = _adapter.getChildren().get(groupPosition).get(childPosition);
                _adapter.setSelection(itemAtPosition, v);
                // With singleClick, a tap confirms at once without the OK button.
                if(_singleClick)
                    onOkClick();
                // Returning true tells the list that the click was handled.
                return true;
            }
        });
    }

    @Override
    protected void onOkClick()
    {
        // The dialog closes before the callback receives the adapter's current selection.
        dismiss();
        if(_okAction != null)
            _okAction.perform(_adapter.getSelectedItem());
    }

    /**
     * Empty hook, called for each child row after the adapter's own setup.
     */
    protected void setupChild(View view, TItem item)
    {
    }

    /**
     * Empty hook, called for each group header after the adapter's own setup.
     */
    protected void setupGroup(View view, String groupName)
    {
    }
}
