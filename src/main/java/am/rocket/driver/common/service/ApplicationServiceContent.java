package am.rocket.driver.common.service;

import am.rocket.driver.common.data.CBRequestParametersFactory;
import am.rocket.driver.common.data.ParameterValuesParcelable;

import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/**
 * The content of a logged-in session, as the service and its connection use it: the factory of
 * its data proxies, the bodies of its callback requests and their extra data, and the methods
 * the UI calls. A content that has no methods of its own answers none.
 */
public abstract class ApplicationServiceContent implements CBRequestParametersFactory {

	private CxMainService _service;

	void attach(CxMainService service) {
		_service = service;
	}

	/**
	 * The service the content runs in, from the moment the service takes it (setup).
	 */
	protected CxMainService getService() {
		return _service;
	}

	public abstract DataProxyFactory getFactory();

	/**
	 * Extra data for the next callback request, or null.
	 */
	public abstract byte[] getCallbackRequestExtraData();

	/**
	 * Makes the content's modules once the service has taken it.
	 */
	public ServiceModule[] createModules() {
		return new ServiceModule[0];
	}

	public ParameterValuesParcelable serviceCall(String methodName, ParamValue[] params) {
		return null;
	}

	public void startCall(UUID taskID, String methodName, ParameterValuesParcelable params) {
		_service.callFailed(taskID, "Метод " + methodName + " не поддерживается", false);
	}

	/**
	 * Data of the session for the server when it logs in again, or null.
	 */
	public byte[] getOfflineData() {
		return null;
	}

	public void connectionLost() {
	}

	public void reconnectRequiresPassword() {
	}

	public void reconnectRequiresUpdate() {
	}

	public void close(boolean isExit) {
	}
}
