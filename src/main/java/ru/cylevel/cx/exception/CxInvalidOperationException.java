/*
 * CxException subclass that takes the same pattern and arguments.
 */
package ru.cylevel.cx.exception;

public class CxInvalidOperationException extends CxException {

	public CxInvalidOperationException(String format, Object... args) {
		super(format, args);
	}
}
