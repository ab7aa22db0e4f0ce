package am.rocket.driver.taxi.driver.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.SimpleKeyDataProxy;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;

/**
 * The markups of an order (proxy type Taxi.ActiveMarkup, view Taxi.Markups.Active).
 */
public class ActiveMarkupsSet extends SimpleKeyDataProxy {

	private final List<ActiveMarkup> _items = new ArrayList<ActiveMarkup>();

	public List<ActiveMarkup> getInnerList() {
		return _items;
	}

	@Override
	public int size() {
		return _items.size();
	}

	@Override
	public void removeAllElements() {
		_items.clear();
	}

	@Override
	protected void addElement(DataItem item) {
		_items.add((ActiveMarkup) item);
	}

	@Override
	protected DataItem elementAt(int pos) {
		return _items.get(pos);
	}

	@Override
	protected boolean removeElement(Object item) {
		return _items.remove(item);
	}

	@Override
	protected void removeElementAt(int pos) {
		_items.remove(pos);
	}

	/**
	 * An update carries the whole row again.
	 */
	@Override
	protected void processUpdate(DeltaRow row, DataReaderLevel reader, DataItem item) throws IOException {
		item.read(reader);
	}

	@Override
	protected DataItem readItem(DataReaderLevel reader, int itemNumber, boolean fromDelta) throws IOException {
		ActiveMarkup item = new ActiveMarkup();
		item.read(reader);
		return item;
	}
}
