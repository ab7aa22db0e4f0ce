/*
 * Reads a date stored as a four-byte decimal yyyyMMdd at midnight; zero gives the day 19700101.
 */
package ru.cylevel.cx.data.packer;

public class ConverterDate extends TypeConverter {
	@Override
	protected Object readData() {
		return getDate(readInteger(4), 0);
	}

	@Override
	protected Object getZero() {
		return getDate(19700101, 0);
	}
}
