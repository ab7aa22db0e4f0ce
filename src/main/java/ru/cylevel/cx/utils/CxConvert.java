/*
 * Non-integral input always goes through castDouble, so strings are trimmed and parsed as decimals
 * and booleans become 1 or 0. castIntegral takes boxed Long, Integer, Short and Byte values
 * directly as longs, without passing them through double.
 */
package ru.cylevel.cx.utils;

import ru.cylevel.cx.exception.CxInvalidCastException;

/**
 * Casts a boxed value of any numeric, boolean or string type to the wanted type. With checkRange,
 * a number outside the wanted type's range throws CxInvalidCastException instead of being
 * narrowed.
 */
public final class CxConvert {

	private CxConvert() {
	}

	public static byte castByte(Object value, boolean checkRange) {
		// Without checkRange, the long is narrowed by Java's cast, so 300 becomes 44.
		return (byte) castIntegral(value, Byte.MIN_VALUE, Byte.MAX_VALUE, checkRange, Byte.class);
	}

	public static short castShort(Object value, boolean checkRange) {
		return (short) castIntegral(value, Short.MIN_VALUE, Short.MAX_VALUE, checkRange, Short.class);
	}

	public static int castInt(Object value, boolean checkRange) {
		return (int) castIntegral(value, Integer.MIN_VALUE, Integer.MAX_VALUE, checkRange, Integer.class);
	}

	public static long castLong(Object value, boolean checkRange) {
		return castIntegral(value, Long.MIN_VALUE, Long.MAX_VALUE, checkRange, Long.class);
	}

	public static float castFloat(Object value, boolean checkRange) {
		double result = castDouble(value);
		// NaN and infinities pass even with checkRange; only finite values beyond Float.MAX_VALUE
		// throw, and tiny values such as 1e-50 silently become 0.
		if (checkRange && !Double.isNaN(result) && !Double.isInfinite(result) && Math.abs(result) > Float.MAX_VALUE)
			throw new CxInvalidCastException(null, value, Float.class);
		return (float) result;
	}

	public static double castDouble(Object value) {
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean) value) ? 1 : 0;
		// Anything else is parsed from its string form: " 12.5 " gives 12.5. Null becomes "null",
		// which fails to parse and throws.
		try {
			return Double.parseDouble(String.valueOf(value).trim());
		} catch (RuntimeException ex) {
			throw new CxInvalidCastException(ex, value, Double.class);
		}
	}

	/**
	 * A number is true when it is not zero. With allowStrings, "true" and "false" (any case) and
	 * numbers written as strings are accepted too.
	 */
	public static boolean castBool(Object value, boolean allowStrings) {
		if (value instanceof Boolean)
			return (Boolean) value;
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		if (allowStrings && value instanceof String) {
			String text = ((String) value).trim();
			if (text.equalsIgnoreCase("true"))
				return true;
			if (text.equalsIgnoreCase("false"))
				return false;
			// Other strings go through castDouble, so "2" is true and "0.0" is false; a string
			// that doesn't parse throws.
			return castDouble(text) != 0;
		}
		// Without allowStrings, a string or null throws here.
		throw new CxInvalidCastException(null, value, Boolean.class);
	}

	public static String castStringNullable(Object value) {
		return value == null ? null : value.toString();
	}

	private static long castIntegral(Object value, long min, long max, boolean checkRange, Class<?> type) {
		long result;
		// Boxed integer types are taken exactly; going through double would lose the low bits of
		// large longs.
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
			result = ((Number) value).longValue();
		else if (value instanceof Boolean)
			result = ((Boolean) value) ? 1 : 0;
		else {
			double number = castDouble(value);
			// With checkRange, the range is tested on the double before truncation, so
			// 2147483647.5 as int throws. Without it, NaN passes and is cast.
			if (checkRange && (Double.isNaN(number) || number < min || number > max))
				throw new CxInvalidCastException(null, value, type);
			// The cast truncates toward zero, so -3.9 becomes -3, and NaN becomes 0.
			result = (long) number;
		}
		// This catches boxed integers out of range, such as Integer 200 for a byte, and applies to
		// the double path too.
		if (checkRange && (result < min || result > max))
			throw new CxInvalidCastException(null, value, type);
		return result;
	}
}
