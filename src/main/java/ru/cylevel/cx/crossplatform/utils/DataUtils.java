/*
 * Holds small conversions: strings to and from UTF-8 bytes, boxing of primitives, a Java ME check,
 * and a date and time packed into one decimal long and back. getDateTimeFromLong undoes
 * getDateTimeAsLong field by field, reading the result in the default time zone.
 */
package ru.cylevel.cx.crossplatform.utils;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

public final class DataUtils {

	private DataUtils() {
	}

	public static byte[] getBytes(String value) {
		return value.getBytes(StandardCharsets.UTF_8);
	}

	public static String getString(byte[] value) {
		return new String(value, StandardCharsets.UTF_8);
	}

	/**
	 * Whether this runs on Java ME, which names its platform in a system property.
	 */
	public static boolean isMicroEdition() {
		return System.getProperty("microedition.platform") != null;
	}

	public static Integer getInt(int value) {
		return Integer.valueOf(value);
	}

	public static Long getLong(long value) {
		return Long.valueOf(value);
	}

	public static Double getDouble(double value) {
		return Double.valueOf(value);
	}

	/**
	 * The calendar's local date and time packed in decimal digits: yyyyMMddHHmmssSSS.
	 */
	public static long getDateTimeAsLong(Calendar cal) {
		long result = cal.get(Calendar.YEAR);
		// Each step shifts the value two decimal digits left before adding the next field;
		// Calendar.MONTH counts from zero, so January is stored as 01.
		result = result * 100 + cal.get(Calendar.MONTH) + 1;
		result = result * 100 + cal.get(Calendar.DAY_OF_MONTH);
		result = result * 100 + cal.get(Calendar.HOUR_OF_DAY);
		result = result * 100 + cal.get(Calendar.MINUTE);
		result = result * 100 + cal.get(Calendar.SECOND);
		return result * 1000 + cal.get(Calendar.MILLISECOND);
	}

	public static Date getDateTimeFromLong(long value) {
		Calendar cal = Calendar.getInstance();
		// clear resets every field first, so nothing of the current time leaks in. Fields are then
		// taken from the right, e.g. trailing digits 153045250 give 15:30:45.250.
		cal.clear();
		cal.set(Calendar.MILLISECOND, (int) (value % 1000));
		value /= 1000;
		cal.set(Calendar.SECOND, (int) (value % 100));
		value /= 100;
		cal.set(Calendar.MINUTE, (int) (value % 100));
		value /= 100;
		cal.set(Calendar.HOUR_OF_DAY, (int) (value % 100));
		value /= 100;
		cal.set(Calendar.DAY_OF_MONTH, (int) (value % 100));
		value /= 100;
		cal.set(Calendar.MONTH, (int) (value % 100) - 1);
		// Whatever is left after the month is the year, however many digits it has.
		cal.set(Calendar.YEAR, (int) (value / 100));
		return cal.getTime();
	}
}
