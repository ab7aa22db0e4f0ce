package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;

/**
 * Owns the proxies of one session by their IDs: creates them through its factory, counts their
 * users and sends their changes to the server.
 */
public abstract class DataProxyRepository {

	private final DataProxyFactory _factory;
	private final Map<String, DataProxy> _proxies = new HashMap<String, DataProxy>();

	protected DataProxyRepository(DataProxyFactory factory) {
		_factory = factory;
	}

	protected DataProxy createProxy(String proxyType) {
		DataProxy proxy = _factory.create(proxyType);
		if (proxy == null)
			throw new CxInvalidOperationException("Unknown DataProxy type: " + proxyType);
		return proxy;
	}

	/**
	 * Gives the proxy its ID, registers it and reads its data when a level is given.
	 */
	protected synchronized void initializeNewProxy(DataProxy proxy, String id, DataReaderLevel level) throws IOException {
		proxy.initialize(id, this);
		if (level != null)
			proxy.readData(level);
		_proxies.put(id, proxy);
	}

	public synchronized DataProxy tryGet(String id) {
		return _proxies.get(id);
	}

	protected synchronized DataProxy tryRemove(String id) {
		return _proxies.remove(id);
	}

	/**
	 * One more user of the proxy, a released one active again; returns its count of users.
	 */
	protected int reuseProxy(DataProxy proxy) {
		return proxy.addUsage();
	}

	void proxyReleased(DataProxy proxy) {
		onProxyReleased(proxy);
	}

	/**
	 * The proxy's data is dropped once the server has been told it is closed.
	 */
	protected void finalizeProxy(DataProxy proxy) {
		proxy.removeAllElements();
	}

	/**
	 * Sends the transaction's changes to the server; the action hears how it ended.
	 */
	public void applyUpdates(DataTransaction transaction, DataTransactionAction action) {
		startProcessing(transaction, action);
	}

	protected abstract void onProxyReleased(DataProxy proxy);

	protected abstract void dataProxyChanged(DataProxy proxy, boolean isListDataStructureChanged);

	protected abstract void startProcessing(DataTransaction transaction, DataTransactionAction action);
}
