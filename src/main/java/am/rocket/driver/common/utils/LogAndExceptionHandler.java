package am.rocket.driver.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Records an uncaught exception, with TraceInfo, in a file of the log folder
 * (CxLog.getFilesPath), then lets the handler that was there before take it.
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
		CxLog.w(e, "Uncaught exception in thread {0}", thread.getName());
		String path = CxLog.getFilesPath();
		if (path != null) {
			try {
				PrintWriter out = new PrintWriter(new FileWriter(new File(path, "crash_" + System.currentTimeMillis() + ".txt")));
				try {
					out.println("Date: " + new Date());
					out.println("Android: " + TraceInfo.ANDROID_VERSION + ", Model: " + TraceInfo.PHONE_MODEL);
					out.println("App: " + TraceInfo.APP_PACKAGE + " " + TraceInfo.APP_VERSION + ", Trace: " + TraceInfo.TraceVersion);
					out.println("Thread: " + thread.getName());
					e.printStackTrace(out);
				} finally {
					out.close();
				}
			} catch (IOException ex) {
				CxLog.w(ex, "Unable to write the exception to the log folder");
			}
		}
		if (_passOn && _previous != null)
			_previous.uncaughtException(thread, e);
	}
}
