/*
 * Reads money stored as whole hundredths, in eight bytes or four in short form; 12345 becomes
 * 123.45.
 */
package ru.cylevel.cx.data.packer;

public class ConverterPGCurrency extends TypeConverter {
	@Override
	protected Object readData() {
		return readInteger(8) / 100d;
	}

	@Override
	protected Object getZero() {
		return 0d;
	}

	@Override
	protected Object readShort() {
		return readInteger(4) / 100d;
	}
}
