package am.rocket.driver.common.service;

import am.rocket.driver.common.data.CBRequestParametersFactory;

import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;

/**
 * The content of a logged-in session, as the service and its connection use it: the factory of
 * its data proxies, the bodies of its callback requests and their extra data.
 */
public interface ApplicationServiceContent extends CBRequestParametersFactory {

	DataProxyFactory getFactory();

	/**
	 * Extra data for the next callback request, or null.
	 */
	byte[] getCallbackRequestExtraData();
}
