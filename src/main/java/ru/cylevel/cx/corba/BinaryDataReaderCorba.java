package ru.cylevel.cx.corba;

import VellaLin.DbUtilsModule.FieldInfo_t;

import ru.cylevel.cx.data.DataStorage;
import ru.cylevel.cx.data.FieldType;
import ru.cylevel.cx.data.packer.BinaryDataReader;
import ru.cylevel.cx.data.packer.TypeConverter;
import ru.cylevel.cx.exception.CxException;

/**
 * Reads the record packets of a DataProviderCorba query. The first packet comes with the query's
 * result; when its flags or values run out, the next packet is pulled from the server through
 * DataProviderCorba.readNextData, and its bytes follow the ones not read yet.
 */
public class BinaryDataReaderCorba extends BinaryDataReader {
	/**
	 * Database driver of the server (Qt driver names). With QPSQL the field types come from the
	 * PostgreSQL type ids.
	 */
	public enum DBDriver {
		Unknown,
		QPSQL;
		
		public static DBDriver getByName(String name) {
			for (DBDriver item : values())
				if (item.name().equalsIgnoreCase(name))
					return item;
			return Unknown;
		}
	}
	
	private final DataProviderCorba _provider;
	private final FieldInfo_t[] _fieldsInfo;
	private int _flagsArrayIndex;
	private boolean _hasNextData;
	
	public BinaryDataReaderCorba(DataProviderCorba provider, DataStorage destination, FieldInfo_t[] fieldsInfo) {
		super(destination);
		_provider = provider;
		_fieldsInfo = fieldsInfo;
	}
	
	public DBDriver getDBDriver() {
		return _provider.getOwner().getDBDriver();
	}
	
	private FieldType getFieldType(FieldInfo_t info) {
		if (getDBDriver() == DBDriver.QPSQL)
			return FieldType.getByPGTypeID(info.SQLTypeNative);
		return FieldType.getByInt(info.FieldType.value());
	}
	
	/**
	 * The destination's columns become the query's fields.
	 */
	public void setColumns() {
		_destination.clearColumns();
		for (FieldInfo_t info : _fieldsInfo)
			_destination.addColumn(info.FieldName, getFieldType(info), info.bInKey);
	}
	
	@Override
	protected void initializeColumns() {
		_columnsReaders = new TypeConverter[_fieldsInfo.length];
		for (int i = 0; i < _fieldsInfo.length; i++)
			_columnsReaders[i] = createTypeConverter(getFieldType(_fieldsInfo[i]));
	}
	
	@Override
	protected void resetFlagsAndArraysIndexes() {
		super.resetFlagsAndArraysIndexes();
		_flagsArrayIndex = 0;
		_hasNextData = true;
	}
	
	@Override
	protected byte readNextFlagByte() {
		while (_dataFlags == null || _flagsArrayIndex >= _dataFlags.length)
			readNextData();
		return _dataFlags[_flagsArrayIndex++];
	}
	
	@Override
	public byte getNext() {
		while (_data == null || _dataArrayIndex >= _data.length)
			readNextData();
		return _data[_dataArrayIndex++];
	}
	
	private void readNextData() {
		if (!_hasNextData || !_provider.readNextData(this))
			throw new CxException("Records packet ended before all records were read");
	}
	
	/**
	 * Whether the server has packets after the last one.
	 */
	void setHasNextData(boolean value) {
		_hasNextData = value;
	}
	
	void setNextFlagsArr(byte[] flags) {
		_dataFlags = append(_dataFlags, _flagsArrayIndex, flags);
		_flagsArrayIndex = 0;
	}
	
	void setNextValuesArr(byte[] values) {
		_data = append(_data, _dataArrayIndex, values);
		_dataArrayIndex = 0;
	}
	
	private static byte[] append(byte[] current, int readCount, byte[] next) {
		if (current == null || readCount >= current.length)
			return next;
		byte[] result = new byte[current.length - readCount + next.length];
		System.arraycopy(current, readCount, result, 0, current.length - readCount);
		System.arraycopy(next, 0, result, current.length - readCount, next.length);
		return result;
	}
}
