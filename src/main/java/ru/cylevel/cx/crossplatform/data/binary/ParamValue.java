/*
 * Holds one name and value pair and writes it as three parts. First the name string, then the int
 * type code that CommonTypeCodes.getTypeCode picks for the value, then the value put with that
 * code. read takes the code back and hands it to readValue, so the type travels with the value.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;

import ru.cylevel.cx.utils.CxComparer;

/**
 * A named parameter or result of a remote call: its name, type code and value.
 */
public class ParamValue implements BinarySerializable, BinaryDeserializable {

	private String _name;
	private Object _value;

	public ParamValue() {
	}

	/**
	 * A parameter with no value.
	 */
	public ParamValue(String name) {
		this(name, null);
	}

	public ParamValue(String name, Object value) {
		_name = name;
		_value = value;
	}

	public static ParamValue fromObject(String name, Object value) {
		return new ParamValue(name, value);
	}

	public String getName() {
		return _name;
	}

	public Object getValue() {
		return _value;
	}

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		// The code is chosen before anything is written; for a null value putValue writes only the
		// NULL code, whatever the code says.
		int type = CommonTypeCodes.getTypeCode(_value);
		data.putString(_name);
		data.putInt(type);
		data.putValue(_value, type);
		return true;
	}

	@Override
	public boolean read(DataReaderLevel data) throws IOException {
		_name = data.readString();
		_value = data.readValue(data.readInt());
		return true;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ParamValue && CxComparer.isEqual(_name, ((ParamValue) other)._name)
				&& CxComparer.isEqual(_value, ((ParamValue) other)._value);
	}

	@Override
	public int hashCode() {
		// byte arrays add 0, since an array's own hashCode follows identity, not contents.
		return (_name == null ? 0 : _name.hashCode()) * 31 + (_value == null || _value instanceof byte[] ? 0 : _value.hashCode());
	}

	@Override
	public String toString() {
		return _name + "=" + _value;
	}
}
