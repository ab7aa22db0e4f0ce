package am.rocket.driver.common.data;

import am.rocket.driver.common.utils.CxLog;

/**
 * The end of a data action: the result, or an error (whether the network failed) with its message
 * (by default only logged).
 */
public abstract class DataActionCallback<TResult> {

	public abstract void onSuccess(TResult result);

	public void onError(boolean isNetworkError, String errorMessage) {
		CxLog.w("Data action failed (NetworkError: {0}, Message: {1})", isNetworkError, errorMessage);
	}
}
