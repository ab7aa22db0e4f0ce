package ru.cylevel.cx.crossplatform.utils;

import java.util.Date;

/**
 * The one clock of the taximeter and the data classes.
 */
public final class InternalClock {

	private static volatile Date _fixed;

	private InternalClock() {
	}

	public static Date now() {
		Date fixed = _fixed;
		return fixed != null ? new Date(fixed.getTime()) : new Date();
	}

	/**
	 * Stops the clock at the given moment, so that the taximeter's minutes can be driven without
	 * waiting for them; null lets it run again.
	 */
	public static void setNow(Date fixed) {
		_fixed = fixed;
	}
}
