package ru.cylevel.cx.crossplatform.data.binary;

/**
 * Changes of a proxy's items that came from the server.
 */
public interface OnReceiveDeltaListener {
	void onDeltaInsert(DataProxy proxy, DataItem item);

	void onDeltaUpdate(DataProxy proxy, DataItem item);

	void onDeltaDelete(DataProxy proxy, DataItem item);
}
