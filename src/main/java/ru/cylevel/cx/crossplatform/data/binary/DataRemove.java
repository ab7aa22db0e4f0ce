/*
 * Represents the removal of one item from a proxy as a transaction operation. It is written as the
 * proxy ID (a string) and then the item ID (a long), and the reading constructor takes them back
 * in that order. Built from a live proxy, it can also apply the removal on the client side.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

/**
 * The removal of one item, by its ID, from a proxy.
 */
public class DataRemove implements DataContractBinary, DataContract.UpdateItem {

	private final DataProxy _proxy;
	private final DataItem _item;
	private final String _dataProxyID;
	private final long _id;

	public DataRemove(DataProxy proxy, DataItem item) {
		_proxy = proxy;
		_item = item;
		_dataProxyID = proxy.getID();
		_id = item.ID;
	}

	/**
	 * An instance read from data holds only the two IDs. performClientSide needs the proxy and the
	 * item, so it applies to instances built from a proxy.
	 */
	public DataRemove(DataReaderLevel data) throws IOException {
		_proxy = null;
		_item = null;
		_dataProxyID = data.readString();
		_id = data.readLong();
	}

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		data.putString(_dataProxyID);
		data.putLong(_id);
		return true;
	}

	@Override
	public String getDataProxyID() {
		return _dataProxyID;
	}

	@Override
	public DataContract.UpdateItem[] getUpdates() {
		// The removal is its own single update item: its key is the item ID, and it carries no new
		// values.
		return new DataContract.UpdateItem[] { this };
	}

	/**
	 * The item already left the proxy's collection (SimpleKeyDataProxy.remove): the proxy's
	 * listeners and its owner are told.
	 */
	@Override
	public void performClientSide() {
		_proxy.onChange(_item, DeltaRow.UPDATE_KIND_DELETE);
		_proxy.getOwner().dataProxyChanged(_proxy, true);
	}

	@Override
	public Object[] getKeyValues() {
		return new Object[] { Long.valueOf(_id) };
	}

	@Override
	public Object[] getNewValues() {
		return new Object[0];
	}

	@Override
	public boolean[] getIsChanged() {
		return new boolean[0];
	}
}
