/*
 * Reads a time of day as a four-byte HHmmssSSS on the day 19700101; zero gives midnight.
 */
package ru.cylevel.cx.data.packer;

public class ConverterTime extends TypeConverter {
	@Override
	protected Object readData() {
		return getDate(19700101, readInteger(4));
	}

	@Override
	protected Object getZero() {
		return getDate(19700101, 0);
	}
}
