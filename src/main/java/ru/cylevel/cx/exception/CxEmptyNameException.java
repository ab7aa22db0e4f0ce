/*
 * Invalid-argument exception for an empty name; the message names the parameter.
 */
package ru.cylevel.cx.exception;

public class CxEmptyNameException extends CxInvalidArgumentException {

	public CxEmptyNameException(String paramName) {
		super(paramName, "Name can not be empty");
	}
}
