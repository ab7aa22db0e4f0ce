/*
 * Reads a double from eight bytes of IEEE bits; the short form widens four bytes of float bits,
 * and zero gives 0.0.
 */
package ru.cylevel.cx.data.packer;

public class ConverterDouble extends TypeConverter {
	@Override
	protected Object readData() {
		return Double.longBitsToDouble(readInteger(8));
	}

	@Override
	protected Object getZero() {
		return 0d;
	}

	@Override
	protected Object readShort() {
		return (double) Float.intBitsToFloat((int) readInteger(4));
	}
}
