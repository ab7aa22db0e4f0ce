/*
 * Keeps the rows of one server data set as a list of items of one class. The base proxy fills and
 * edits this list through the element methods. New rows come from the subclass's newItem and are
 * read from the reader, while an update reads the whole row again into the existing item. The
 * element methods are synchronized on the set; code that reads the live list from getInnerList
 * holds the same lock, as OrdersSet.getItems does.
 */
package am.rocket.driver.taxi.driver.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.SimpleKeyDataProxy;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

/**
 * A data set of one item class, kept in the order the server sends the items; an update carries
 * the whole row again.
 */
public abstract class ItemsSet<T extends DataItem> extends SimpleKeyDataProxy {

	private final List<T> _items = new ArrayList<T>();

	public List<T> getInnerList() {
		return _items;
	}

	protected abstract T newItem();

	@Override
	public synchronized int size() {
		return _items.size();
	}

	@Override
	public synchronized void removeAllElements() {
		_items.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected synchronized void addElement(DataItem item) {
		_items.add((T) item);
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
	protected synchronized void removeElementAt(int pos) {
		_items.remove(pos);
	}

	@Override
	protected void processUpdate(DeltaRow row, DataReaderLevel reader, DataItem item) throws IOException {
		// Reads into the existing object, so any code holding that item sees the new values
		// without a lookup.
		item.read(reader);
	}

	@Override
	protected DataItem readItem(DataReaderLevel reader, int itemNumber, boolean fromDelta) throws IOException {
		T item = newItem();
		item.read(reader);
		return item;
	}
}
