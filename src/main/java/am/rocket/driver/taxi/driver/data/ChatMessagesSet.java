package am.rocket.driver.taxi.driver.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.SimpleKeyDataProxy;
import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.taxi.data.ChatMessage;

/**
 * The driver's chat messages (proxy type Taxi.ChatMessage, view Taxi.Terminal.Chat).
 */
public class ChatMessagesSet extends SimpleKeyDataProxy {

	private final List<ChatMessage> _items = new ArrayList<ChatMessage>();

	public List<ChatMessage> getInnerList() {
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
		_items.add((ChatMessage) item);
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
		ChatMessage item = new ChatMessage();
		item.read(reader);
		return item;
	}
}
