/*
 * Reads a 32-bit integer from four bytes, or in short form from two sign-extended bytes; zero
 * gives 0.
 */
package ru.cylevel.cx.data.packer;

public class ConverterInt32 extends TypeConverter {
	@Override
	protected Object readData() {
		return (int) readInteger(4);
	}

	@Override
	protected Object getZero() {
		return 0;
	}

	@Override
	protected Object readShort() {
		return (int) readInteger(2);
	}
}
