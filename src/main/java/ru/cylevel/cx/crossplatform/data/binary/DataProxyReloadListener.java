/*
 * DataProxy.reload calls this before and after reading the whole data set again.
 */
package ru.cylevel.cx.crossplatform.data.binary;

public interface DataProxyReloadListener {
	void beforeReload(DataProxy proxy);

	void afterReload(DataProxy proxy);
}
