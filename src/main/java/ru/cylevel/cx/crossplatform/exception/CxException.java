package ru.cylevel.cx.crossplatform.exception;

/**
 * Base of the cross-platform exceptions. Unchecked, so the data classes may throw it from methods
 * that declare only IOException.
 */
public class CxException extends RuntimeException {

	public CxException(String message) {
		super(message);
	}

	public CxException(Throwable cause, String message) {
		super(message, cause);
	}
}
