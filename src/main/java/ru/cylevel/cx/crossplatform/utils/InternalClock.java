package ru.cylevel.cx.crossplatform.utils;

import java.util.Date;

/**
 * The one clock of the taximeter and the data classes.
 */
public final class InternalClock {

	private InternalClock() {
	}

	public static Date now() {
		return new Date();
	}
}
