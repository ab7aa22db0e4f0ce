/*
 * Reads a float from four bytes of IEEE bits; zero gives 0.0f, and a short flag throws the
 * unexpected-flag error.
 */
package ru.cylevel.cx.data.packer;

public class ConverterFloat extends TypeConverter {
	@Override
	protected Object readData() {
		return Float.intBitsToFloat((int) readInteger(4));
	}

	@Override
	protected Object getZero() {
		return 0f;
	}
}
