package ru.cylevel.cx.utils;

import java.util.Arrays;

/**
 * Null-safe equality.
 */
public final class CxComparer {

	private CxComparer() {
	}

	/**
	 * Two nulls are equal, null and a value are not. Arrays are compared by their content.
	 */
	public static boolean isEqual(Object value1, Object value2) {
		return isEqual(value1, value2, true);
	}

	/**
	 * With compareArrays false, arrays are equal only when they are the same instance.
	 */
	public static boolean isEqual(Object value1, Object value2, boolean compareArrays) {
		if (value1 == value2)
			return true;
		if (value1 == null || value2 == null)
			return false;
		if (compareArrays && value1.getClass().isArray() && value2.getClass().isArray())
			return Arrays.deepEquals(new Object[] { value1 }, new Object[] { value2 });
		return value1.equals(value2);
	}

	public static <T> boolean isEqualGeneric(T value1, T value2) {
		return isEqual(value1, value2);
	}
}
