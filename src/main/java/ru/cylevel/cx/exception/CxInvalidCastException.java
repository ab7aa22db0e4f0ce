/*
 * Exception for a failed cast; the message gives the value, its class name (null for null) and the
 * target type.
 */
package ru.cylevel.cx.exception;

public class CxInvalidCastException extends CxException {

	public CxInvalidCastException(Throwable cause, Object value, Class<?> type) {
		super(cause, "Unable to cast value {0} ({1}) to {2}", value, value == null ? null : value.getClass().getName(), type.getName());
	}
}
