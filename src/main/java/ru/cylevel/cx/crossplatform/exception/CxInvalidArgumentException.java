/*
 * Unchecked error that names the bad parameter; the message reads "Invalid argument <name>:
 * <message>".
 */
package ru.cylevel.cx.crossplatform.exception;

public class CxInvalidArgumentException extends CxException {

	private final String _paramName;

	public CxInvalidArgumentException(String paramName, String message) {
		super("Invalid argument " + paramName + ": " + message);
		_paramName = paramName;
	}

	public String getParamName() {
		return _paramName;
	}
}
