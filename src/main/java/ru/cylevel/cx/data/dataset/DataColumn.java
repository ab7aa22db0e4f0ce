/*
 * Describes one column of a DataSet: its owner, name, field type, position among the columns and
 * position in the primary key. Only code in this package can create one, and its fields never
 * change after construction.
 */
package ru.cylevel.cx.data.dataset;

import ru.cylevel.cx.data.FieldType;

public class DataColumn {
	private final DataSet _dataSet;
	private final String _name;
	private final FieldType _fieldType;
	private final int _index;
	private final int _keyIndex;

	/**
	 * A keyIndex of -1 marks a column outside the key, which is what inKey tests.
	 */
	DataColumn(DataSet dataSet, String name, FieldType fieldType, int index, int keyIndex) {
		_dataSet = dataSet;
		_name = name;
		_fieldType = fieldType;
		_index = index;
		_keyIndex = keyIndex;
	}

	public DataSet getDataSet() {
		return _dataSet;
	}

	public String getName() {
		return _name;
	}

	public FieldType fieldType() {
		return _fieldType;
	}

	public int getIndex() {
		return _index;
	}

	public boolean inKey() {
		return _keyIndex >= 0;
	}

	/**
	 * Position in the primary key, -1 for a column outside it.
	 */
	public int keyIndex() {
		return _keyIndex;
	}

	@Override
	public String toString() {
		return _name + ":" + _fieldType;
	}
}
