/*
 * Reads a date-time as an eight-byte decimal yyyyMMddHHmmssSSS; the short form is a four-byte
 * yyyyMMdd date at midnight, and zero is the day 19700101.
 */
package ru.cylevel.cx.data.packer;

import ru.cylevel.cx.crossplatform.utils.DataUtils;

public class ConverterDateTime extends TypeConverter {
	@Override
	protected Object readData() {
		return DataUtils.getDateTimeFromLong(readInteger(8));
	}

	@Override
	protected Object getZero() {
		return getDate(19700101, 0);
	}

	@Override
	protected Object readShort() {
		return getDate(readInteger(4), 0);
	}
}
