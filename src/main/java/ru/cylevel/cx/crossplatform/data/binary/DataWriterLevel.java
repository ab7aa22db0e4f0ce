package ru.cylevel.cx.crossplatform.data.binary;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.utils.DataUtils;

/**
 * One level of binary data. Each value is put as its type code (CommonTypeCodes) and then its
 * bytes, big-endian; a null value is the NULL code alone. What is put stays in the level until
 * release writes it out.
 */
public class DataWriterLevel {

	private final DataWriter _owner;
	private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
	private final DataOutputStream _out = new DataOutputStream(_buffer);
	private DataWriter _writer;
	private boolean _released;

	DataWriterLevel(DataWriter owner) {
		_owner = owner;
	}

	/**
	 * The writer of the levels nested in this one.
	 */
	public DataWriter getWriter() {
		if (_writer == null)
			_writer = new DataWriter(this);
		return _writer;
	}

	/**
	 * Writes the level out once. A nested level that holds nothing is written as null.
	 */
	public void release() throws IOException {
		if (_released)
			throw new CxInvalidOperationException("DataWriterLevel is already released");
		_released = true;
		_out.flush();
		_owner.flush(this, _buffer.toByteArray());
	}

	void putLevel(byte[] data) throws IOException {
		if (data.length == 0)
			putFlagNull();
		else
			putSized(CommonTypeCodes.LEVEL, data);
	}

	public void putFlagNull() throws IOException {
		_out.writeByte(CommonTypeCodes.NULL);
	}

	public void putFlagZero() throws IOException {
		_out.writeByte(CommonTypeCodes.ZERO);
	}

	public void putBool(boolean value) throws IOException {
		_out.writeByte(CommonTypeCodes.BOOLEAN);
		_out.writeBoolean(value);
	}

	/**
	 * The bool as the int 1 or 0, as readBoolFromNInt reads it.
	 */
	public void putBoolAsInt(boolean value) throws IOException {
		putInt(value ? 1 : 0);
	}

	public void putByte(int value) throws IOException {
		_out.writeByte(CommonTypeCodes.BYTE);
		_out.writeByte(value);
	}

	public void putInt(int value) throws IOException {
		_out.writeByte(CommonTypeCodes.INT);
		_out.writeInt(value);
	}

	public void putNInt(Integer value) throws IOException {
		if (value == null)
			putFlagNull();
		else
			putInt(value);
	}

	public void putLong(long value) throws IOException {
		_out.writeByte(CommonTypeCodes.LONG);
		_out.writeLong(value);
	}

	public void putNLong(Long value) throws IOException {
		if (value == null)
			putFlagNull();
		else
			putLong(value);
	}

	public void putDouble(double value) throws IOException {
		_out.writeByte(CommonTypeCodes.DOUBLE);
		_out.writeDouble(value);
	}

	public void putNDouble(Double value) throws IOException {
		if (value == null)
			putFlagNull();
		else
			putDouble(value);
	}

	public void putString(String value) throws IOException {
		if (value == null)
			putFlagNull();
		else
			putSized(CommonTypeCodes.STRING, DataUtils.getBytes(value));
	}

	/**
	 * The date-time as its milliseconds since the epoch.
	 */
	public void putDateTime(Date value) throws IOException {
		if (value == null)
			putFlagNull();
		else {
			_out.writeByte(CommonTypeCodes.DATETIME);
			_out.writeLong(value.getTime());
		}
	}

	public void putUUID(UUID value) throws IOException {
		if (value == null)
			putFlagNull();
		else {
			_out.writeByte(CommonTypeCodes.UUID);
			_out.writeLong(value.getMostSignificantBits());
			_out.writeLong(value.getLeastSignificantBits());
		}
	}

	/**
	 * The array's size, then its bytes.
	 */
	public void putWithSize(byte[] value) throws IOException {
		if (value == null)
			putFlagNull();
		else
			putSized(CommonTypeCodes.BYTE_ARRAY, value);
	}

	/**
	 * A value of the given type code, as readValue reads it with the same code.
	 */
	public void putValue(Object value, int type) throws IOException {
		if (value == null) {
			putFlagNull();
			return;
		}
		switch (type) {
		case CommonTypeCodes.BOOLEAN:
			putBool((Boolean) value);
			break;
		case CommonTypeCodes.BYTE:
			putByte(((Number) value).byteValue());
			break;
		case CommonTypeCodes.INT:
			putInt(((Number) value).intValue());
			break;
		case CommonTypeCodes.LONG:
			putLong(((Number) value).longValue());
			break;
		case CommonTypeCodes.DOUBLE:
			putDouble(((Number) value).doubleValue());
			break;
		case CommonTypeCodes.STRING:
			putString(value.toString());
			break;
		case CommonTypeCodes.DATETIME:
			putDateTime((Date) value);
			break;
		case CommonTypeCodes.UUID:
			putUUID((UUID) value);
			break;
		case CommonTypeCodes.BYTE_ARRAY:
			putWithSize((byte[]) value);
			break;
		default:
			throw new CxInvalidArgumentException("type", "Unsupported type code " + type);
		}
	}

	private void putSized(int type, byte[] data) throws IOException {
		_out.writeByte(type);
		_out.writeInt(data.length);
		_out.write(data);
	}
}
