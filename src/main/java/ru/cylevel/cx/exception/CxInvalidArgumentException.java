/*
 * Exception for a bad argument; the message is prefixed with the parameter name, which
 * getParamName also returns.
 */
package ru.cylevel.cx.exception;

public class CxInvalidArgumentException extends CxException {

	private final String _paramName;

	public CxInvalidArgumentException(String paramName, String format, Object... args) {
		super("Invalid argument " + paramName + ": " + format(format, args));
		_paramName = paramName;
	}

	public String getParamName() {
		return _paramName;
	}
}
