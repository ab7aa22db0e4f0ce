package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;

/**
 * A client copy of one server data set (a view). Its repository gives it an ID and counts its
 * users: each user calls release once, and the last release hands the proxy back to the
 * repository. Server changes arrive as deltas, each a DeltaRow and the row's data.
 */
public abstract class DataProxy implements BinarySerializable {

	private String _id;
	private DataProxyRepository _owner;
	private boolean _isActive;
	private int _usageCount;
	private final Vector _reloadListeners = new Vector();

	public String getID() {
		return _id;
	}

	public DataProxyRepository getOwner() {
		return _owner;
	}

	public boolean isActive() {
		return _isActive;
	}

	synchronized void initialize(String id, DataProxyRepository owner) {
		_id = id;
		_owner = owner;
		_isActive = true;
		_usageCount = 1;
	}

	/**
	 * A released proxy that its repository still holds is active again.
	 */
	synchronized int addUsage() {
		_isActive = true;
		return ++_usageCount;
	}

	/**
	 * One user is done with the proxy. The last one deactivates it and tells its repository.
	 */
	public void release() {
		DataProxyRepository owner;
		synchronized (this) {
			if (!_isActive)
				return;
			if (--_usageCount > 0)
				return;
			_isActive = false;
			owner = _owner;
		}
		if (owner != null)
			owner.proxyReleased(this);
	}

	public abstract int[] getFieldsTypes();

	/**
	 * The whole data set: a count, then the items.
	 */
	public abstract void readData(DataReaderLevel reader) throws IOException;

	/**
	 * maxNumberOfRecords items, with no count before them.
	 */
	public abstract void readData(DataReaderLevel reader, int maxNumberOfRecords) throws IOException;

	public abstract int size();

	public abstract void removeAllElements();

	public abstract DataItem getDataItemByID(long id);

	public abstract void addOnReceiveDelta(OnReceiveDeltaListener listener);

	public abstract boolean removeOnReceiveDelta(OnReceiveDeltaListener listener);

	/**
	 * Applies one server change: the DeltaRow tells the kind and the key, the row's data follows
	 * on the reader for an insert or an update.
	 */
	public void processDelta(DeltaRow row, DataReaderLevel reader) throws IOException {
		if (row.isInsert)
			processDeltaInsert(row, reader);
		else if (row.isUpdate)
			processDeltaUpdate(row, reader);
		else if (row.isDelete)
			processDeltaDelete(row);
		else
			throw new CxInvalidOperationException("Unknown delta kind: " + row);
	}

	protected abstract void processDeltaInsert(DeltaRow row, DataReaderLevel reader) throws IOException;

	protected abstract void processDeltaUpdate(DeltaRow row, DataReaderLevel reader) throws IOException;

	protected abstract void processDeltaDelete(DeltaRow row);

	/**
	 * A local change of an item (DeltaRow.UPDATE_KIND_INSERT, UPDATE_KIND_UPDATE or
	 * UPDATE_KIND_DELETE).
	 */
	protected abstract void onChange(DataItem item, int changeType);

	public synchronized void addOnReload(DataProxyReloadListener listener) {
		if (listener == null)
			throw new CxNullArgumentException("listener");
		_reloadListeners.addElement(listener);
	}

	public synchronized boolean removeOnReload(DataProxyReloadListener listener) {
		return _reloadListeners.removeElement(listener);
	}

	/**
	 * Reads the whole data set again, between the reload listeners' before and after calls.
	 */
	public void reload(DataReaderLevel reader) throws IOException {
		Object[] listeners;
		synchronized (this) {
			listeners = _reloadListeners.toArray();
		}
		for (int i = 0; i < listeners.length; i++)
			((DataProxyReloadListener) listeners[i]).beforeReload(this);
		readData(reader);
		for (int i = 0; i < listeners.length; i++)
			((DataProxyReloadListener) listeners[i]).afterReload(this);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{ID=" + _id + ", Active=" + _isActive + ", Size=" + size() + "}";
	}
}
