package ru.cylevel.cx.crossplatform.data.binary;

import java.util.Date;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;

/**
 * Type codes of the binary layout. Each value is written as its type code and then its bytes, so
 * a code also tells a reader what follows.
 */
public final class CommonTypeCodes {

	public static final int NULL = 0;
	public static final int BOOLEAN = 1;
	public static final int BYTE = 2;
	public static final int INT = 5;
	public static final int LONG = 7;
	public static final int DOUBLE = 9;
	public static final int STRING = 10;
	public static final int DATETIME = 11;
	public static final int UUID = 12;
	public static final int BYTE_ARRAY = 13;
	/** A nested level: its size, then its bytes. */
	public static final int LEVEL = 14;
	/** A zero or empty value with no bytes after it, as putFlagZero writes it. */
	public static final int ZERO = 15;

	private CommonTypeCodes() {
	}

	/**
	 * The code of a value's type; null gives NULL.
	 */
	public static int getTypeCode(Object value) {
		if (value == null)
			return NULL;
		if (value instanceof Boolean)
			return BOOLEAN;
		if (value instanceof Byte)
			return BYTE;
		if (value instanceof Integer || value instanceof Short)
			return INT;
		if (value instanceof Long)
			return LONG;
		if (value instanceof Double || value instanceof Float)
			return DOUBLE;
		if (value instanceof String)
			return STRING;
		if (value instanceof Date)
			return DATETIME;
		if (value instanceof UUID)
			return UUID;
		if (value instanceof byte[])
			return BYTE_ARRAY;
		throw new CxInvalidArgumentException("value", "Unsupported value type " + value.getClass().getName());
	}
}
