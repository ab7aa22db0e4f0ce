/*
 * Reads a blob as a four-byte length followed by that many bytes; the short form has a one-byte
 * length.
 */
package ru.cylevel.cx.data.packer;

public class ConverterBlob extends TypeConverter {
	@Override
	protected Object readData() {
		return readBytes((int) readInteger(4));
	}

	@Override
	protected Object getZero() {
		return new byte[0];
	}

	@Override
	protected Object readShort() {
		// readInteger sign-extends, so the mask turns a length byte of 0xC8 into 200 rather than
		// -56.
		return readBytes((int) readInteger(1) & 0xFF);
	}
}
