package am.rocket.driver.common.data;

import am.rocket.driver.common.utils.CxLog;

/**
 * The end of a data action: the result, or an error code with its message (by default only
 * logged).
 */
public abstract class DataActionCallback<TResult> {

	public abstract void onSuccess(TResult result);

	public void onError(int resultCode, String errorMessage) {
		CxLog.w("Data action failed (Code: {0}, Message: {1})", resultCode, errorMessage);
	}
}
