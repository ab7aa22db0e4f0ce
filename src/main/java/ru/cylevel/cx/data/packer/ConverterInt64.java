/*
 * Reads a 64-bit integer from eight bytes, or in short form from four sign-extended bytes; zero
 * gives 0.
 */
package ru.cylevel.cx.data.packer;

public class ConverterInt64 extends TypeConverter {
	@Override
	protected Object readData() {
		return readInteger(8);
	}

	@Override
	protected Object getZero() {
		return 0L;
	}

	@Override
	protected Object readShort() {
		return readInteger(4);
	}
}
