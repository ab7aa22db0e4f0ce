/*
 * Exception for an index outside a range; the message carries the index.
 */
package ru.cylevel.cx.exception;

public class CxIndexOutOfBoundsException extends CxException {

	public CxIndexOutOfBoundsException(int index) {
		super("Index {0} is out of bounds", index);
	}
}
