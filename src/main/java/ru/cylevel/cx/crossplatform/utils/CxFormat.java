/*
 * Formats a date as dd.MM.yyyy HH:mm:ss in the default time zone, with a new formatter per call.
 */
package ru.cylevel.cx.crossplatform.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class CxFormat {

	private CxFormat() {
	}

	public static String format(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date);
	}
}
