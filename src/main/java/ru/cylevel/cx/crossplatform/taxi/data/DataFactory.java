package ru.cylevel.cx.crossplatform.taxi.data;

import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;

/**
 * The proxy factory of a taxi session content (ServiceContent.getFactory).
 */
public abstract class DataFactory implements DataProxyFactory {
}
