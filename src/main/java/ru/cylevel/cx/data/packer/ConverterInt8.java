/*
 * Reads one signed byte; zero gives 0, and a short flag throws the unexpected-flag error.
 */
package ru.cylevel.cx.data.packer;

public class ConverterInt8 extends TypeConverter {
	@Override
	protected Object readData() {
		return _source.getNext();
	}

	@Override
	protected Object getZero() {
		return (byte) 0;
	}
}
