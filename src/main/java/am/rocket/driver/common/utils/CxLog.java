package am.rocket.driver.common.utils;

import android.util.Log;

import ru.cylevel.cx.exception.CxException;

/**
 * The app's log. Messages are patterns whose {0}, {1}, ... are replaced by the arguments.
 */
public final class CxLog {

	private static final String TAG = "RocketDriver";

	private CxLog() {
	}

	/**
	 * A debug message; level tells how detailed it is (10, 20, 30: more and more detailed).
	 */
	public static void d(int level, String format, Object... args) {
		Log.d(TAG, CxException.format(format, args));
	}

	public static void d(int level, Throwable e, String format, Object... args) {
		Log.d(TAG, CxException.format(format, args), e);
	}

	public static void w(String format, Object... args) {
		Log.w(TAG, CxException.format(format, args));
	}

	public static void w(Throwable e, String format, Object... args) {
		Log.w(TAG, CxException.format(format, args), e);
	}

	public static void write(String message) {
		Log.i(TAG, message);
	}

	/**
	 * The folder of the app's log files (TraceInfo.FILES_PATH, set by CPInternalLog.init).
	 */
	public static String getFilesPath() {
		return TraceInfo.FILES_PATH;
	}
}
