package ru.cylevel.cx.crossplatform.data.binary;

/**
 * Changes of a proxy's items, from the server or made locally.
 */
public interface OnItemModifyListener {
	void onItemInsert(DataProxy proxy, DataItem item);

	void onItemUpdate(DataProxy proxy, DataItem item);

	void onItemDelete(DataProxy proxy, DataItem item);
}
