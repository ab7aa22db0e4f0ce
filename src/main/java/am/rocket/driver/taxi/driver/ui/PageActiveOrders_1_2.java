/*
 * Builds the active-orders list and splits it around the driver's default group when the service
 * reports one. fillItems first stores the group ID for the selector. It then either defers to the
 * base fill or converts the orders into two lists with headings. Each row is a
 * CxListExItemActiveOrder whose button opens the distribution dialog, and a UI timer repaints the
 * adapter while the page and the service are active.
 */
package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.common.ui.listex.CxExpandableListGroupItem;
import am.rocket.driver.common.ui.listex.CxExpandableListSeparatorItem;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.taxi.data.Order;
import ru.cylevel.cx.utils.CxCollections;
import ru.cylevel.cx.utils.CxComparer;
import ru.cylevel.cx.utils.ItemConverter;
import ru.cylevel.cx.utils.ItemSelector;

public class PageActiveOrders_1_2 extends PageActiveOrdersBase<Order> {

	public PageActiveOrders_1_2(UIContent owner, Context context, String tagID) {
		super(owner, context, tagID);
	}

	/**
	 * Set at the start of each fillItems call and read by SELECTOR_IS_DEFAULT_GROUP, so it must be
	 * assigned before the split runs.
	 */
	private Long _idDefaultGroup;

    private final CxExpandableListSeparatorItem _separatorItemGroupOrders = new CxExpandableListSeparatorItem("Заказы группы");
    private final CxExpandableListSeparatorItem _separatorItemOtherOrders = new CxExpandableListSeparatorItem("Заказы вне группы");

    /**
     * Accepts an order when its IDGroup matches the current _idDefaultGroup according to
     * CxComparer.isEqual.
     */
    private final ItemSelector<Order> SELECTOR_IS_DEFAULT_GROUP = new ItemSelector<Order>() {
        @Override public boolean allow(Order item) {
            return CxComparer.isEqual(_idDefaultGroup, item.IDGroup);
        }
    };
    private final ItemConverter<Order, CxExpandableListGroupItem> CONVERTER_ORDER_LIST_ITEM = new ItemConverter<Order, CxExpandableListGroupItem>() {
        @Override public CxExpandableListGroupItem convert(Order item) {
            return createListItem(item);
        }
    };
    /**
     * Holds the rows for orders outside the group. The field is reused across fills, so it is
     * cleared before each split or earlier rows would be appended again.
     */
    private final ArrayList<CxExpandableListGroupItem> _otherItems = new ArrayList<CxExpandableListGroupItem>();

    @Override protected void fillItems(List<Order> srcItems, boolean intoBottom) {
        _idDefaultGroup = _owner.serviceCallLong("Taxi.GetDefaultGroupID");
        // Both null and 0 mean there is no default group. For example, a service result of 0 sends
        // the whole list through the base fill with no headings.
        boolean hasDefaultGroup = _idDefaultGroup != null && _idDefaultGroup != 0;
		setUpdateTime();

        if (!hasDefaultGroup) {
            super.fillItems(srcItems, intoBottom);
        } else {
            _otherItems.clear();
            // Orders the selector accepts go to _exListItems and the rest go to _otherItems. The
            // returned count decides whether the group heading is added.
            int countGroupOrders = CxCollections.convertAndSplit(
                    srcItems,
                    _exListItems,
                    _otherItems,
                    intoBottom,
                    SELECTOR_IS_DEFAULT_GROUP,
                    CONVERTER_ORDER_LIST_ITEM);

            // The group heading goes at index 0, ahead of the group orders. The outside-group
            // heading and its orders are appended after them.
            if (countGroupOrders > 0)
                _exListItems.add(0, _separatorItemGroupOrders);
            if (!_otherItems.isEmpty()) {
                _exListItems.add(_separatorItemOtherOrders);
                _exListItems.addAll(_otherItems);
            }
        }
    }

	@Override protected Handler getHandler() {
		return _owner.getActivity().getHandler();
	}
	@Override protected boolean shouldStartRefreshUITimer() {
		return isActive() && _owner.isServiceActive();
	}
	@Override protected void onRefreshUITimer() {
		// Only repaints rows that already exist. It is skipped until the modules are ready and
		// while no adapter has been created.
		if (_owner.getModulesReady() && _exListAdapter != null)
			_exListAdapter.notifyDataSetChanged();		
	}

	public class CxListExItemActiveOrder extends CxListExItemOrder<Order> {

		public CxListExItemActiveOrder(Order item) {
			super(PageActiveOrders_1_2.this._owner, item);			
		}
		
		@Override protected void handleButtonClick(View v) {
			final Order item = getDataItem();
			// Clicks on a row with no data item are ignored.
			if (item != null)
				PageActiveOrders_1_2.this._owner.showGetOrderFromDistributionDialogRocketWrapper(item, true);
		}		
	}

	@Override protected CxExpandableListGroupItem createListItem(Order item) {
		return new CxListExItemActiveOrder(item);
	}
}
