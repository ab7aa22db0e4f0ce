/*
 * Reads a boolean: any non-zero data byte is true, the short form is true with no bytes, and zero
 * is false.
 */
package ru.cylevel.cx.data.packer;

public class ConverterBoolean extends TypeConverter {
	@Override
	protected Object readData() {
		return _source.getNext() != 0;
	}

	@Override
	protected Object getZero() {
		return false;
	}

	@Override
	protected Object readShort() {
		return true;
	}
}
