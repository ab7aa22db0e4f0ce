package am.rocket.driver.common.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.cylevel.cx.exception.CxException;

/**
 * The app's log. Messages are patterns whose {0}, {1}, ... are replaced by the arguments. Each one
 * also goes to the day's file in the folder of the log files (getFilesPath), once it is set.
 */
public final class CxLog {

	private static final String TAG = "RocketDriver";

	private CxLog() {
	}

	/**
	 * A debug message; level tells how detailed it is (10, 20, 30: more and more detailed).
	 */
	public static void d(int level, String format, Object... args) {
		Log.d(TAG, file("D", CxException.format(format, args), null));
	}

	public static void d(int level, Throwable e, String format, Object... args) {
		Log.d(TAG, file("D", CxException.format(format, args), e), e);
	}

	public static void w(String format, Object... args) {
		Log.w(TAG, file("W", CxException.format(format, args), null));
	}

	public static void w(Throwable e, String format, Object... args) {
		Log.w(TAG, file("W", CxException.format(format, args), e), e);
	}

	public static void write(String message) {
		Log.i(TAG, file("I", message, null));
	}

	/**
	 * The folder of the app's log files (TraceInfo.FILES_PATH, set by CPInternalLog.init).
	 */
	public static String getFilesPath() {
		return TraceInfo.FILES_PATH;
	}

	private static synchronized String file(String level, String message, Throwable e) {
		String path = getFilesPath();
		if (path != null) {
			Date now = new Date();
			File file = new File(path, "log_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".txt");
			try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"))) {
				out.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level + " " + message);
				if (e != null)
					e.printStackTrace(out);
			} catch (IOException ex) {
				Log.w(TAG, "Unable to write the log file " + file, ex);
			}
		}
		return message;
	}
}
