package ru.cylevel.cx.data.packer;

import java.util.Date;

import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.exception.CxException;

/**
 * Reads one value of a column from a BinaryDataSource. What is read depends on the current flag:
 * FLAG_DATA - the value in full; FLAG_ZERO - no bytes, the type's zero (0, false, "", empty blob,
 * midnight); FLAG_SHORT - a shorter form, where the type has one: an integer or currency in half
 * its size (Int16 in one byte, Int32 in two, Int64 in four), a double as a float, a string or blob
 * with a one-byte length, a date-time as its date only, a boolean true with no bytes. FLAG_NULL
 * never reaches a converter. Multi-byte numbers follow the source's byte order; a string is its
 * length in characters (4 bytes) and length * char size bytes in the source's charset; a blob is
 * its length (4 bytes) and the bytes. Dates are decimal numbers: a date yyyyMMdd in 4 bytes, a time
 * HHmmssSSS in 4 bytes, a date-time yyyyMMddHHmmssSSS in 8 bytes.
 */
public abstract class TypeConverter {
	protected BinaryDataSource _source;

	public void setSource(BinaryDataSource source) {
		_source = source;
	}

	public Object getValue() {
		switch (_source.getCurrentFlag()) {
		case BinaryDataReader.FLAG_DATA:
			return readData();
		case BinaryDataReader.FLAG_ZERO:
			return getZero();
		case BinaryDataReader.FLAG_SHORT:
			return readShort();
		}
		throw newUnexpectedFlag();
	}

	protected abstract Object readData();

	protected abstract Object getZero();

	protected Object readShort() {
		throw newUnexpectedFlag();
	}

	protected CxException newUnexpectedFlag() {
		return new CxException("Unexpected flag {0} for {1}", _source.getCurrentFlag(), getClass().getSimpleName());
	}

	/**
	 * A signed integer of size bytes in the source's byte order.
	 */
	protected long readInteger(int size) {
		long result = 0;
		if (_source.isBigEndian()) {
			for (int i = 0; i < size; i++)
				result = (result << 8) | (_source.getNext() & 0xFF);
		} else {
			for (int i = 0; i < size; i++)
				result |= (long) (_source.getNext() & 0xFF) << (8 * i);
		}
		// sign of the highest byte
		int shift = 64 - 8 * size;
		return (result << shift) >> shift;
	}

	protected byte[] readBytes(int count) {
		if (count < 0)
			throw new CxException("Invalid length {0}", count);
		byte[] result = new byte[count];
		if (_source.containsNextNBytes(count)) {
			System.arraycopy(_source.getBuffer(), _source.getPosition(), result, 0, count);
			_source.incPosition(count);
		} else {
			for (int i = 0; i < count; i++)
				result[i] = _source.getNext();
		}
		return result;
	}

	protected String readString(int length) {
		return new String(readBytes(length * _source.getCharSize()), _source.getCharset());
	}

	/**
	 * yyyyMMdd and HHmmssSSS as a local date.
	 */
	protected static Date getDate(long date, long time) {
		return DataUtils.getDateTimeFromLong(date * 1000000000L + time);
	}
}
