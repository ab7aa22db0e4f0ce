package ru.cylevel.cx.crossplatform.data.binary;

/**
 * Creates the empty proxy of a proxy type (such as "Taxi.ChatMessage").
 */
public interface DataProxyFactory {
	DataProxy create(String proxyType);
}
