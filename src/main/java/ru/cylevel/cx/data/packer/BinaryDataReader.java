/*
 * Decodes a batch of rows from a flag buffer and a data buffer into a DataStorage. read first
 * decodes the format bits, then has the subclass set up one TypeConverter per column. For each row
 * and column it reads a 2-bit flag and either stores null or asks that column's converter for the
 * next value. The converters read bytes back through this object, which exposes the data buffer, a
 * shared read position, the current flag, the byte order and the charset. Subclasses supply how
 * flag bytes and data bytes are fetched.
 */
package ru.cylevel.cx.data.packer;

import java.nio.charset.Charset;

import ru.cylevel.cx.data.DataStorage;
import ru.cylevel.cx.data.FieldType;
import ru.cylevel.cx.exception.CxException;

public abstract class BinaryDataReader implements BinaryDataSource {
	public final static int FLAG_DATA = 0;
	public final static int FLAG_NULL = 1;
	public final static int FLAG_ZERO = 2;
	public final static int FLAG_SHORT = 3;
	
	protected DataStorage _destination;
	private boolean  _isBigEndian;
	/**
	 * Holds -1 until the first flag of a batch has been read.
	 */
	protected int _flagCurrent = -1;
	protected byte[] _dataFlags;
	protected byte[] _data;
	protected byte _flagCurrentByte = 0;
	/**
	 * Position of the next flag within _flagCurrentByte, from 0 to 3. A value of 0 means the next
	 * call fetches a new flag byte.
	 */
	protected int _flagBitsIndex = 0;
	protected int _dataArrayIndex = 0;
	
	private int _batchCount;
	private Charset _charset;
	private int _charSize;
	
	protected TypeConverter[] _columnsReaders;
	
	public BinaryDataReader(DataStorage destination) {
		_destination = destination;
	}
	
	public void read(int stringFormat, byte[] flags, byte[] data, int batchCount) throws CxException {
		_dataFlags = flags;
		_data = data;
		_batchCount = batchCount;
		resetFlagsAndArraysIndexes();
		// bit 0: byte order, bits 1-2: string encoding
		setBigEndian((stringFormat & 0x01) != 0);
		// Example: stringFormat 3 sets big-endian (bit 0) and gives (3 >> 1) & 3 = 1, so UTF-8.
		// The value 3 in bits 1-2 is rejected.
		switch ((stringFormat >> 1) & 0x03) {
		case 0:
			setCharset(isBigEndian() ? "UTF-16BE" : "UTF-16LE", 2); break;
		case 1:
			setCharset("UTF-8", 1); break;
		case 2:
			// A null name makes setCharset fall back to the platform default charset.
			setCharset(null, 1); break;
		default:
			throw new CxException("Invalid string encoding flag: {0}", (stringFormat >> 1) & 0x03);
		}
		
		int row = -1, col = -1;
		try {
			_destination.beginLoading();
			
			// Every converter must be bound to this reader before any value is read, because
			// converters pull bytes from its buffer and position.
			initializeColumns();
			for (TypeConverter converter : _columnsReaders)
				converter.setSource(this);
			
			for(row = 0; row < _batchCount; row++) {
				_destination.append();
				
				for(col = 0; col < _columnsReaders.length; col++) {
					readNextFlag();
					if (_flagCurrent == FLAG_NULL) {
						_destination.put(col, null);
					} else {
						_destination.put(col, _columnsReaders[col].getValue());
					}
				}
			}
		} catch (CxException e) {
			// row stays -1 if the failure happens before the row loop, so only errors from inside
			// the loop carry a row and column. Other exception types pass through unwrapped.
			if (row >= 0)
				throw new CxException(e, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 (Row:{0} Col:{1})", row, col);
			throw new CxException(e, "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435");
		}
	}
	
	protected abstract void initializeColumns();
	
	protected TypeConverter createTypeConverter(FieldType fieldType) {
		switch(fieldType) {
		case Boolean: 
			return new ConverterBoolean();
		case Int8: 
			return new ConverterInt8();
		case Int16: 
			return new ConverterInt16();
		case Int32: 
			return new ConverterInt32();
		case Int64: 
			return new ConverterInt64();
		case Date: 
			return new ConverterDate();
		case Time: 
			return new ConverterTime();
		case DateTime: 
			return new ConverterDateTime();
		case Float: 
			return new ConverterFloat();
		case Double: 
			return new ConverterDouble();
		case Currency: 
			return new ConverterPGCurrency();
		case String: 
			return new ConverterString();
		case Blob: 
			return new ConverterBlob();
		}
		// Reached for any field type that has no case above.
		throw new CxException("Unsupported field type {0}", fieldType);
	}
	
	protected abstract byte readNextFlagByte();
	
	// each flag byte holds four 2-bit flags, lowest bits first
	protected void readNextFlag() {
		if (_flagBitsIndex == 0) {
			_flagCurrentByte = readNextFlagByte();
			_flagBitsIndex++;
			
			_flagCurrent = _flagCurrentByte & 0x03;
		} else {
			// Trace for flag byte 0b11100100: successive calls yield 0, 1, 2 and 3 as the byte
			// shifts right by 2 each time. The index wraps 1, 2, 3, 0, so the fifth call reads a
			// new byte.
			_flagBitsIndex = ++_flagBitsIndex % 4;
			_flagCurrent = (_flagCurrentByte >>= 2) & 0x03;
		}
	}
	
	protected void resetFlagsAndArraysIndexes() {
		_dataArrayIndex = 0;
		_flagBitsIndex = 0;
		_flagCurrentByte = 0;
		_flagCurrent = -1;
	}
	
	public final boolean isBigEndian() {
		return _isBigEndian;
	}
	
	public final void setBigEndian(boolean isBigEndian) {
		_isBigEndian = isBigEndian;
	}
	
	public final void setCharset(String charsetName, int charSize) {
		if (charsetName == null || charsetName.isEmpty())
			_charset = Charset.defaultCharset();
		else
			_charset = Charset.forName(charsetName);
		
		_charSize = charSize;
	}
	
	public DataStorage getDestination() {
		return _destination;
	}
	
	@Override
	public abstract byte getNext();
	
	@Override
	public boolean containsNextNBytes(int count) {
		// Returns false when no data buffer has been supplied yet.
		return _data != null && _data.length > (_dataArrayIndex + count);
	}
	
	@Override
	public int getPosition() {
		return _dataArrayIndex;
	}
	
	@Override
	public void incPosition(int increment) {
		_dataArrayIndex += increment;
	}
	
	@Override
	public void incPosition() {
		_dataArrayIndex += 1;
	}

	@Override
	public int getCurrentFlag() {
		return _flagCurrent;
	}

	@Override
	public byte[] getBuffer() {
		return _data;
	}

	@Override
	public final Charset getCharset() {
		return _charset;
	}

	@Override
	public int getCharSize() {
		return _charSize;
	}
}
