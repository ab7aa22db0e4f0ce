/*
 * Fills an expandable list with the orders the service returns for Taxi.GetOrders. reloadItems
 * runs once the view exists and again on each show and refresh. It clears the rows, decodes the
 * Base64 reply into items of the subclass's type argument and turns each into a row through
 * createListItem. When no row results, it adds a single no-orders row instead.
 */
package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.common.ui.listex.CxExpandableInfoListAdapter;
import am.rocket.driver.common.ui.listex.CxExpandableListEmptyItem;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItem;
import am.rocket.driver.common.utils.Base64;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.taxi.driver.order.PageCurrentOrder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.utils.InternalClock;

/**
 * The page of the orders in distribution (Taxi.GetOrders), read as items of the type the subclass
 * gives, each shown by the row createListItem makes of it. The list is filled anew on each show
 * and refresh; without orders it tells so.
 */
public abstract class PageActiveOrdersBase<T extends DataItem> extends CxViewPage {

	protected final UIContent _owner;
	protected final ArrayList<CxExpandableListGroupItem> _exListItems = new ArrayList<CxExpandableListGroupItem>();
	protected CxExpandableInfoListAdapter _exListAdapter;
	private TextView _textUpdateTime;
	/**
	 * One instance is reused and added back whenever the list comes out empty.
	 */
	private final CxExpandableListEmptyItem _noOrdersItem = new CxExpandableListEmptyItem("Нет заказов", "Заказы в распределении появятся здесь");

	public PageActiveOrdersBase(UIContent owner, Context context, String tagID) {
		super(context, R.drawable.art_610_clipboard, R.string.title_page_active_orders, tagID);
		_owner = owner;
	}

	@Override
	public View createView(ViewGroup container) {
		return inflate(container, R.layout.page_active_orders);
	}

	@Override
	protected void onViewCreated(View view) {
		super.onViewCreated(view);
		_textUpdateTime = view.findViewById(R.id.text_update_time);
		_exListAdapter = new CxExpandableInfoListAdapter(view.getContext(), _exListItems);
		((ExpandableListView) view.findViewById(R.id.list_ex_orders)).setAdapter(_exListAdapter);
		reloadItems();
	}

	@Override
	public void onShow() {
		super.onShow();
		reloadItems();
	}

	@Override
	public void refresh() {
		super.refresh();
		reloadItems();
	}

	private void reloadItems() {
		// Until onViewCreated sets the adapter there is no list to fill, so a show or refresh
		// before then does nothing.
		if (_exListAdapter == null)
			return;
		_exListItems.clear();
		// When the modules are not ready, the service is not called and the page shows the
		// no-orders row.
		if (_owner.getModulesReady())
			fillItems(readItems(_owner.serviceCallStr("Taxi.GetOrders")), true);
		if (_exListItems.isEmpty())
			_exListItems.add(_noOrdersItem);
		_exListAdapter.notifyDataSetChanged();
	}

	/**
	 * The items as the subclass's type argument reads them.
	 */
	@SuppressWarnings("unchecked")
	private List<T> readItems(String data) {
		// A null reply, or one for which decodeLines returns null, gives an empty list rather than
		// an error.
		byte[] bytes = data == null ? null : Base64.decodeLines(data);
		if (bytes == null)
			return new ArrayList<T>();
		// This works only when the runtime class directly extends this one with a concrete type
		// argument, as in extends PageActiveOrdersBase<Foo>; otherwise the cast throws.
		final Class<T> type = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		try {
			return BinaryRWHelper.readCollection(bytes, new BinaryRWHelper.ReadAction<T>() {
				@Override
				public T read(DataReaderLevel level) throws IOException {
					try {
						// The item type needs an accessible no-argument constructor. Reflection
						// errors are wrapped in IOException so they take the same logged and
						// toasted path as bad data.
						T item = type.getDeclaredConstructor().newInstance();
						item.read(level);
						return item;
					} catch (ReflectiveOperationException e) {
						throw new IOException(e);
					}
				}
			});
		} catch (IOException e) {
			CxLog.w(e, "UI: Unable to read the orders");
			_owner.showToast("Не удалось обновить список заказов");
			return new ArrayList<T>();
		}
	}

	/**
	 * The rows of the items go below the rows there are (intoBottom) or above them.
	 */
	protected void fillItems(List<T> srcItems, boolean intoBottom) {
		// With intoBottom false, items A and B go to positions 0 and 1, ahead of the existing rows
		// and in their original order.
		int position = intoBottom ? _exListItems.size() : 0;
		for (T item : srcItems)
			_exListItems.add(position++, createListItem(item));
	}

	/**
	 * Shows when the list was filled.
	 */
	protected void setUpdateTime() {
		// The view is null before onViewCreated, so a call then changes nothing.
		if (_textUpdateTime != null)
			_textUpdateTime.setText("Обновлено в " + PageCurrentOrder.TIME_FORMAT.format(InternalClock.now()));
	}

	protected abstract CxExpandableListGroupItem createListItem(T item);
}
