/*
 * Invalid-argument error whose message is fixed as "Value can not be null".
 */
package ru.cylevel.cx.crossplatform.exception;

public class CxNullArgumentException extends CxInvalidArgumentException {

	public CxNullArgumentException(String paramName) {
		super(paramName, "Value can not be null");
	}
}
