package am.rocket.driver.taxi.login;

import java.io.IOException;
import java.util.ArrayList;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * A list of connections that may hold nulls. Written as a count, then each connection in a nested
 * level of its own; a null one is an empty level and reads back as null. read appends.
 */
public class ConnectionInfoList extends ArrayList<ConnectionInfo> implements BinarySerializable {

	@Override
	public boolean write(DataWriterLevel level) throws IOException {
		level.putInt(size());
		for (ConnectionInfo item : this) {
			DataWriterLevel itemLevel = level.getWriter().get();
			if (item != null)
				item.write(itemLevel);
			itemLevel.release();
		}
		return true;
	}

	public void read(DataReaderLevel level) throws IOException {
		int count = level.readInt();
		for (int i = 0; i < count; i++) {
			DataReaderLevel itemLevel = level.getReader().get();
			if (itemLevel == null) {
				add(null);
			} else {
				add(new ConnectionInfo(itemLevel));
				itemLevel.release();
			}
		}
	}
}
