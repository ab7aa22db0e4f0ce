/*
 * Writes lines tagged with a timestamp and the thread name to standard error. log and trace both
 * fill {n} patterns through CxException.format and end in the one synchronized write.
 */
package ru.cylevel.cx.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.cylevel.cx.exception.CxException;

/**
 * The data framework's log, written to the standard error stream.
 */
public final class CxLog {

	public enum TraceLevel {
		Communications, Full
	}

	private CxLog() {
	}

	/**
	 * Returns a new formatter on each call because SimpleDateFormat instances are not thread-safe.
	 */
	public static SimpleDateFormat getDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	}

	public static void log(Throwable e, String format, Object... args) {
		write(CxException.format(format, args), e);
	}

	public static void trace(TraceLevel level, String format, Object... args) {
		write(level + ": " + CxException.format(format, args), null);
	}

	/**
	 * synchronized keeps a message and its stack trace together when several CxLog calls run at
	 * once.
	 */
	private static synchronized void write(String message, Throwable e) {
		System.err.println(getDateFormat().format(new Date()) + " [" + Thread.currentThread().getName() + "] " + message);
		if (e != null)
			e.printStackTrace(System.err);
	}
}
