package ru.cylevel.cx.utils;

import ru.cylevel.cx.exception.CxInvalidArgumentException;

public final class CxArrays {

	private CxArrays() {
	}

	/**
	 * Index of the first element equal to value; throws when there is none.
	 */
	public static <T> int indexOfOrException(T[] array, T value) {
		if (array != null)
			for (int i = 0; i < array.length; i++)
				if (CxComparer.isEqual(array[i], value))
					return i;
		throw new CxInvalidArgumentException("value_", "Value {0} is not found in the array", value);
	}
}
