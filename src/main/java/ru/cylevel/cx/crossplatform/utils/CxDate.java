package ru.cylevel.cx.crossplatform.utils;

import java.util.Date;

public final class CxDate {

	private CxDate() {
	}

	/**
	 * Whole seconds from the date to now (InternalClock).
	 */
	public static long getSecondSince(Date date) {
		return (InternalClock.now().getTime() - date.getTime()) / 1000;
	}

	/**
	 * Minutes from start to end, with their fraction; negative when end is earlier.
	 */
	public static double getDiffMinutes(Date start, Date end) {
		return (end.getTime() - start.getTime()) / 60000d;
	}

	public static Date addMinutes(Date date, int minutes) {
		return new Date(date.getTime() + minutes * 60000L);
	}
}
