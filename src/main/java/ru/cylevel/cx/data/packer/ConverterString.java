/*
 * Reads a string as a character count followed by count times char-size bytes; the short form uses
 * a one-byte unsigned count.
 */
package ru.cylevel.cx.data.packer;

public class ConverterString extends TypeConverter {
	@Override
	protected Object readData() {
		return readString((int) readInteger(4));
	}

	@Override
	protected Object getZero() {
		return "";
	}

	@Override
	protected Object readShort() {
		return readString((int) readInteger(1) & 0xFF);
	}
}
