package am.rocket.driver.taxi.driver.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.SimpleKeyDataProxy;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.taxi.data.Order;

/**
 * The orders view (proxy type "Taxi.Order"): the orders in distribution and the ones drivers work
 * on; a change of an order comes as the whole row.
 */
public class OrdersSet extends SimpleKeyDataProxy {

	private final List<Order> _items = new ArrayList<Order>();

	/**
	 * A copy of the orders as they are now.
	 */
	public synchronized List<Order> getItems() {
		return new ArrayList<Order>(_items);
	}

	@Override
	public synchronized int size() {
		return _items.size();
	}

	@Override
	public synchronized void removeAllElements() {
		_items.clear();
	}

	@Override
	protected synchronized void addElement(DataItem item) {
		_items.add((Order) item);
	}

	@Override
	protected synchronized DataItem elementAt(int pos) {
		return _items.get(pos);
	}

	@Override
	protected synchronized boolean removeElement(Object item) {
		return _items.remove(item);
	}

	@Override
	protected synchronized void removeElementAt(int position) {
		_items.remove(position);
	}

	@Override
	protected void processUpdate(DeltaRow row, DataReaderLevel reader, DataItem item) throws IOException {
		item.read(reader);
	}

	@Override
	protected DataItem readItem(DataReaderLevel reader, int itemNumber, boolean fromDelta) throws IOException {
		Order order = new Order();
		order.read(reader);
		return order;
	}
}
