package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyRepository;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

/**
 * The answer to a callback request: the result, then the changes made on the server since the
 * client's last request. Each change is the ID of a proxy, a DeltaRow and, in a nested level, the
 * row's data for an insert or an update.
 */
public class CallbackResponseData extends RequestResult {

	/**
	 * One change on the server side.
	 */
	public static class Change {
		public String proxyID;
		public DeltaRow row;
		/** The row's data as the proxy's items are written, or null for a removal. */
		public byte[] data;
	}

	public Change[] changes;

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		super.write(data);
		data.putInt(changes == null ? 0 : changes.length);
		for (int i = 0; changes != null && i < changes.length; i++) {
			Change change = changes[i];
			data.putString(change.proxyID);
			change.row.write(data);
			data.putWithSize(change.data);
		}
		return true;
	}

	/**
	 * Reads the answer and applies each change to its proxy in the repository. Changes of proxies
	 * the repository no longer holds are skipped.
	 */
	public static CallbackResponseData read(DataProxyRepository repository, DataReader reader) throws IOException {
		DataReaderLevel level = reader.get();
		CallbackResponseData result = new CallbackResponseData();
		result.read(level);
		if (!result.isSuccess())
			return result;
		result.changes = new Change[level.readInt()];
		for (int i = 0; i < result.changes.length; i++) {
			Change change = new Change();
			change.proxyID = level.readString();
			change.row = new DeltaRow();
			change.row.read(level);
			change.data = level.readByteArray();
			result.changes[i] = change;

			DataProxy proxy = repository.tryGet(change.proxyID);
			if (proxy == null) {
				InternalLog.log("CallbackResponseData: DataProxy ", change.proxyID, " is not found, change is skipped: ", change.row);
				continue;
			}
			DataReaderLevel rowLevel = null;
			if (change.data != null) {
				DataReader rowReader = new DataReader();
				rowReader.setStream(new java.io.ByteArrayInputStream(change.data));
				rowLevel = rowReader.get();
			}
			synchronized (repository) {
				proxy.processDelta(change.row, rowLevel);
			}
		}
		return result;
	}
}
