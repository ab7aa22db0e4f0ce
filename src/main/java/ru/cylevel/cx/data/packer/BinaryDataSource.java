package ru.cylevel.cx.data.packer;

import java.nio.charset.Charset;

/**
 * The bytes of a record packet as the converters read them: the flag of the current value, the
 * data bytes with their position, byte order and string format.
 */
public interface BinaryDataSource {
	/**
	 * The next data byte; the position moves past it.
	 */
	byte getNext();

	boolean containsNextNBytes(int count);

	int getPosition();

	void incPosition(int increment);

	void incPosition();

	/**
	 * One of BinaryDataReader.FLAG_DATA, FLAG_NULL, FLAG_ZERO, FLAG_SHORT.
	 */
	int getCurrentFlag();

	byte[] getBuffer();

	boolean isBigEndian();

	Charset getCharset();

	/**
	 * Bytes per character of the charset (2 for UTF-16, 1 otherwise).
	 */
	int getCharSize();
}
