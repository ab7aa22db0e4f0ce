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
 * client's last request. Each change is the ID of a proxy and, in a nested level, a DeltaRow with
 * the row's data after it (the DeltaRow's putInsert or putUpdate writes it).
 */
public class CallbackResponseData extends RequestResult {

	/**
	 * One change on the server side.
	 */
	public static class Change {
		public String proxyID;
		public DeltaRow row;
	}

	public Change[] changes;

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		super.write(data);
		data.putInt(changes == null ? 0 : changes.length);
		for (int i = 0; changes != null && i < changes.length; i++) {
			data.putString(changes[i].proxyID);
			DataWriterLevel level = data.getWriter().get();
			changes[i].row.write(level);
			level.release();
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
			DataReaderLevel rowLevel = level.getReader().get();
			change.row = new DeltaRow();
			change.row.read(rowLevel);
			result.changes[i] = change;

			DataProxy proxy = repository.tryGet(change.proxyID);
			if (proxy == null) {
				InternalLog.log("CallbackResponseData: DataProxy ", change.proxyID, " is not found, change is skipped: ", change.row);
				continue;
			}
			synchronized (repository) {
				proxy.processDelta(change.row, rowLevel);
			}
			rowLevel.release();
		}
		return result;
	}
}
