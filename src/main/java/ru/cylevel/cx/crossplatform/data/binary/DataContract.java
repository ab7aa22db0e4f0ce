package ru.cylevel.cx.crossplatform.data.binary;

/**
 * Changes made to the items of one proxy, sent to the server in a transaction.
 */
public interface DataContract {

	interface UpdateItem {
		Object[] getKeyValues();

		Object[] getNewValues();

		boolean[] getIsChanged();
	}

	String getDataProxyID();

	UpdateItem[] getUpdates();

	/**
	 * Applies the changes to the client's proxy.
	 */
	void performClientSide();
}
