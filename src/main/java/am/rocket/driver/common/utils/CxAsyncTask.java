package am.rocket.driver.common.utils;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs on the thread pool, so a long request (such as the callback's long poll)
 * does not hold up the others.
 */
public abstract class CxAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> safeExecute(Params... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}
}
