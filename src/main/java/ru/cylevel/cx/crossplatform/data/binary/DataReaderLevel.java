package ru.cylevel.cx.crossplatform.data.binary;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.utils.DataUtils;

/**
 * One level of binary data as DataWriterLevel writes it. Each read takes the next value and checks
 * its type code. A nullable read gives null for a null value and for the zero flag; a plain read
 * gives zero (false, an empty string or array) for the zero flag and throws for a null value.
 */
public class DataReaderLevel {

	private static final Object ZERO = new Object();

	private final DataInputStream _in;
	private DataReader _reader;

	DataReaderLevel(DataInputStream in) {
		_in = in;
	}

	/**
	 * The reader of the levels nested in this one.
	 */
	public DataReader getReader() {
		if (_reader == null)
			_reader = new DataReader(this);
		return _reader;
	}

	public void release() {
	}

	DataReaderLevel readLevel() throws IOException {
		Object value = readObject();
		if (value == null || value == ZERO)
			return null;
		return (DataReaderLevel) check(value, DataReaderLevel.class, "level");
	}

	public boolean readBool() throws IOException {
		return (Boolean) notNull(read(Boolean.class, Boolean.FALSE), "bool");
	}

	/**
	 * An int, null or the zero flag read as a bool: true when it is not zero.
	 */
	public boolean readBoolFromNInt() throws IOException {
		Integer value = readNInt();
		return value != null && value != 0;
	}

	public byte readSByte() throws IOException {
		return (Byte) notNull(read(Byte.class, (byte) 0), "byte");
	}

	public int readInt() throws IOException {
		return (Integer) notNull(readNumber(Integer.class, 0), "int");
	}

	public Integer readNInt() throws IOException {
		return (Integer) readNumber(Integer.class, null);
	}

	public long readLong() throws IOException {
		return (Long) notNull(readNumber(Long.class, 0L), "long");
	}

	public Long readNLong() throws IOException {
		return (Long) readNumber(Long.class, null);
	}

	public double readDouble() throws IOException {
		return (Double) notNull(readNumber(Double.class, 0d), "double");
	}

	public Double readNDouble() throws IOException {
		return (Double) readNumber(Double.class, null);
	}

	public String readString() throws IOException {
		return (String) read(String.class, "");
	}

	public Date readDateTime() throws IOException {
		return (Date) read(Date.class, null);
	}

	public UUID readUUID() throws IOException {
		return (UUID) read(UUID.class, null);
	}

	public byte[] readByteArray() throws IOException {
		return (byte[]) read(byte[].class, new byte[0]);
	}

	/**
	 * A value put with putValue and the same type code.
	 */
	public Object readValue(int type) throws IOException {
		Object value = readObject();
		if (value == null || value == ZERO)
			return null;
		if (CommonTypeCodes.getTypeCode(value) != type)
			throw new IOException("Type code " + CommonTypeCodes.getTypeCode(value) + " is read where " + type + " is expected");
		return value;
	}

	private Object readObject() throws IOException {
		int type = _in.read();
		switch (type) {
		case -1:
			throw new EOFException("No more data in the level");
		case CommonTypeCodes.NULL:
			return null;
		case CommonTypeCodes.ZERO:
			return ZERO;
		case CommonTypeCodes.BOOLEAN:
			return _in.readBoolean();
		case CommonTypeCodes.BYTE:
			return _in.readByte();
		case CommonTypeCodes.INT:
			return _in.readInt();
		case CommonTypeCodes.LONG:
			return _in.readLong();
		case CommonTypeCodes.DOUBLE:
			return _in.readDouble();
		case CommonTypeCodes.STRING:
			return DataUtils.getString(readSized());
		case CommonTypeCodes.DATETIME:
			return new Date(_in.readLong());
		case CommonTypeCodes.UUID:
			return new UUID(_in.readLong(), _in.readLong());
		case CommonTypeCodes.BYTE_ARRAY:
			return readSized();
		case CommonTypeCodes.LEVEL:
			return new DataReaderLevel(new DataInputStream(new ByteArrayInputStream(readSized())));
		default:
			throw new IOException("Invalid type code " + type);
		}
	}

	private byte[] readSized() throws IOException {
		int size = _in.readInt();
		if (size < 0)
			throw new IOException("Invalid size " + size);
		byte[] result = new byte[size];
		_in.readFully(result);
		return result;
	}

	private Object read(Class<?> type, Object zero) throws IOException {
		Object value = readObject();
		if (value == ZERO)
			return zero;
		return value == null ? null : check(value, type, type.getSimpleName());
	}

	/**
	 * A number widened to the wanted type: an int may be read as a long or a double, a long as a
	 * double.
	 */
	private Object readNumber(Class<?> type, Object zero) throws IOException {
		Object value = readObject();
		if (value == ZERO)
			return zero;
		if (value == null || type.isInstance(value))
			return value;
		if (type == Long.class && value instanceof Integer)
			return ((Integer) value).longValue();
		if (type == Double.class && (value instanceof Integer || value instanceof Long))
			return ((Number) value).doubleValue();
		return check(value, type, type.getSimpleName());
	}

	private static Object check(Object value, Class<?> type, String name) throws IOException {
		if (!type.isInstance(value))
			throw new IOException("A value of " + value.getClass().getSimpleName() + " is read where " + name + " is expected");
		return value;
	}

	private static Object notNull(Object value, String name) throws IOException {
		if (value == null)
			throw new IOException("Null is read where " + name + " is expected");
		return value;
	}
}
