package am.rocket.driver.common.data;

import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;

/**
 * Makes the body of each callback request.
 */
public interface CBRequestParametersFactory {
	CallbackRequestData create();
}
