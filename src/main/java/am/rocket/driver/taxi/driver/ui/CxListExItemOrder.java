/*
 * Binds one Order to the order row layout. setupView fills the time, pickup, destinations, name,
 * cost and tips views from the item and its Info text. It then routes clicks on the take button to
 * the subclass's handleButtonClick.
 */
package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItem;
import am.rocket.driver.taxi.driver.order.PageCurrentOrder;

import android.view.View;
import android.widget.TextView;

import ru.cylevel.cx.crossplatform.taxi.data.Order;

/**
 * A row of an order in a list: its delivery time and addresses, its description, its cost (or the
 * estimated price) and tips, and a button that handleButtonClick acts on.
 */
public abstract class CxListExItemOrder<T extends Order> extends CxExpandableListGroupItem {

	protected final UIContent _owner;
	private final T _item;
	/**
	 * Created once per row and set on the button at every setupView, forwarding the click to the
	 * subclass.
	 */
	private final View.OnClickListener _buttonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			handleButtonClick(v);
		}
	};

	public CxListExItemOrder(UIContent owner, T item) {
		super(R.layout.cx_list_group_item_order);
		_owner = owner;
		_item = item;
	}

	public T getDataItem() {
		return _item;
	}

	protected abstract void handleButtonClick(View v);

	@Override
	public void setupView(View view) {
		super.setupView(view);
		StringBuilder destinations = new StringBuilder();
		String delivery = null;
		if (_item.Addresses != null) {
			delivery = _item.Addresses.Delivery == null ? null : _item.Addresses.Delivery.Address;
			// Destinations join as "→ A, B, C". With no Addresses or no Destinations the line
			// stays empty, and with no Delivery the pickup line shows its placeholder.
			for (int i = 0; _item.Addresses.Destinations != null && i < _item.Addresses.Destinations.length; i++)
				destinations.append(i == 0 ? "→ " : ", ").append(_item.Addresses.Destinations[i].Address);
		}
		// Cost wins when it is set. Otherwise the estimated price from Info is shown with a
		// leading "~". When Info has no price, or is not a JSON object, the cost text is empty.
		String price = RocketDataFormatter.getCurrentOrderEstimatedPriceRocketWrapper(_item.Info);
		String tips = RocketDataFormatter.getCurrentOrderTipsRocketWrapper(_item.Info);
		((TextView) view.findViewById(R.id.text_order_time)).setText(_item.DeliveryTime == null ? "Подача: сразу" : "Подача: " + PageCurrentOrder.TIME_FORMAT.format(_item.DeliveryTime));
		((TextView) view.findViewById(R.id.text_order_from)).setText(delivery == null ? "Адрес не указан" : delivery);
		((TextView) view.findViewById(R.id.text_order_to)).setText(destinations.toString());
		((TextView) view.findViewById(R.id.cx_list_item_text)).setText(_item.Name);
		((TextView) view.findViewById(R.id.text_order_cost)).setText(_item.Cost != null ? UIContent.formatCost(_item.Cost) : price == null ? "" : "~" + price);
		((TextView) view.findViewById(R.id.text_tips)).setText(tips.isEmpty() ? "" : "Чаевые: " + tips);
		view.findViewById(R.id.button_take).setOnClickListener(_buttonClick);
	}
}
