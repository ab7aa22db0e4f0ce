/*
 * Unchecked error for a call made in a wrong state, such as a second release of a DataWriterLevel.
 */
package ru.cylevel.cx.crossplatform.exception;

public class CxInvalidOperationException extends CxException {

	public CxInvalidOperationException(String message) {
		super(message);
	}
}
