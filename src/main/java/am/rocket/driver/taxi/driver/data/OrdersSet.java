package am.rocket.driver.taxi.driver.data;

import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.taxi.data.Order;

/**
 * The orders view (proxy type "Taxi.Order"): the orders in distribution and the ones drivers work
 * on; a change of an order comes as the whole row.
 */
public class OrdersSet extends ItemsSet<Order> {

	/**
	 * A copy of the orders as they are now.
	 */
	public synchronized List<Order> getItems() {
		return new ArrayList<Order>(getInnerList());
	}

	@Override
	protected Order newItem() {
		return new Order();
	}
}
