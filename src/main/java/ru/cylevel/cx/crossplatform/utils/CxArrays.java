/*
 * Turns arrays into text through java.util.Arrays.toString; a null array gives "null".
 */
package ru.cylevel.cx.crossplatform.utils;

import java.util.Arrays;

public final class CxArrays {

	private CxArrays() {
	}

	public static String toString(Object[] items) {
		return Arrays.toString(items);
	}

	public static String toString(long[] items) {
		return Arrays.toString(items);
	}
}
