package am.rocket.driver.common.data;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/**
 * A load whose end goes to a callback that takes the proxy as its own type.
 */
public class GetDataRequestParamsTyped<TProxy> extends GetDataRequestParamsEx {

	private final DataActionCallback<TProxy> _callback;

	public GetDataRequestParamsTyped(DataProxy destination, DataActionCallback<TProxy> callback, String instanceID, String viewName,
			boolean isPublic, ParameterValuesParcelable params) {
		this(null, destination, callback, instanceID, viewName, isPublic, params);
	}

	private GetDataRequestParamsTyped(String proxyType, DataProxy destination, DataActionCallback<TProxy> callback, String instanceID,
			String viewName, boolean isPublic, ParameterValuesParcelable params) {
		super(proxyType, viewName, instanceID, isPublic, params);
		setDestination(destination);
		_callback = callback;
	}

	/**
	 * A load of a view of the given proxy type, with no open instance yet.
	 */
	public static <TProxy> GetDataRequestParamsTyped<TProxy> newLocal(String proxyType, String viewName, DataActionCallback<TProxy> callback) {
		return newLocal(proxyType, viewName, callback, false, (ParamValue[]) null);
	}

	public static <TProxy> GetDataRequestParamsTyped<TProxy> newLocal(String proxyType, String viewName, DataActionCallback<TProxy> callback,
			boolean isPublic, ParamValue... params) {
		return new GetDataRequestParamsTyped<TProxy>(proxyType, null, callback, null, viewName, isPublic,
				new ParameterValuesParcelable(params));
	}

	@SuppressWarnings("unchecked")
	@Override
	public void processDone(DataProxy proxy) {
		_callback.onSuccess((TProxy) proxy);
	}

	/**
	 * Code 7 is a failed connection or request, 6 an error of the app or the server.
	 */
	@Override
	public void processError(int resultCode, String errorMessage) {
		_callback.onError(resultCode == 7, errorMessage);
	}
}
