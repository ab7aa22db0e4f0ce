/*
 * Reads a 16-bit integer from two bytes, or in short form from one sign-extended byte; zero gives
 * 0.
 */
package ru.cylevel.cx.data.packer;

public class ConverterInt16 extends TypeConverter {
	@Override
	protected Object readData() {
		return (short) readInteger(2);
	}

	@Override
	protected Object getZero() {
		return (short) 0;
	}

	@Override
	protected Object readShort() {
		return (short) readInteger(1);
	}
}
