package am.rocket.driver.taxi.driver.data;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.taxi.data.DataFactory;

/**
 * Creates the taxi app's data proxies by proxy type; null for a type it does not know.
 */
public class TaxiDataProxyFactory extends DataFactory {

	@Override
	public DataProxy create(String proxyType) {
		if ("Taxi.ChatMessage".equals(proxyType))
			return new ChatMessagesSet();
		if ("Taxi.Markup".equals(proxyType))
			return new MarkupsSet();
		if ("Taxi.ActiveMarkup".equals(proxyType))
			return new ActiveMarkupsSet();
		if ("Taxi.Order".equals(proxyType))
			return new OrdersSet();
		return null;
	}
}
