package am.rocket.driver.common.utils;

import android.content.Context;

/**
 * Records an uncaught exception, with TraceInfo, in the app's log (CxLog, which keeps it in its
 * files), then lets the handler that was there before take it.
 */
public class LogAndExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler _previous;
	private final boolean _passOn;

	private LogAndExceptionHandler(Thread.UncaughtExceptionHandler previous, boolean passOn) {
		_previous = previous;
		_passOn = passOn;
	}

	/**
	 * Installs the handler once. passOn: the exception then goes on to the previous handler (the
	 * process ends as usual).
	 */
	public static synchronized void register(Context context, boolean passOn) {
		CPInternalLog.init();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current instanceof LogAndExceptionHandler)
			return;
		Thread.setDefaultUncaughtExceptionHandler(new LogAndExceptionHandler(current, passOn));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		CxLog.w(e, "Uncaught exception in thread {0}; Android {1}, {2}; {3} {4}; trace {5}", thread.getName(),
				TraceInfo.ANDROID_VERSION, TraceInfo.PHONE_MODEL, TraceInfo.APP_PACKAGE, TraceInfo.APP_VERSION, TraceInfo.TraceVersion);
		if (_passOn && _previous != null)
			_previous.uncaughtException(thread, e);
	}
}
