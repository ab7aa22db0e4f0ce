/*
 * Holds an ordered tuple of 1 to 24 non-null values used as a composite key, with a hash that is
 * computed whenever the values are set and then returned by hashCode. equals and hashCode both
 * depend on that cached hash, so every change to the values goes back through setValues to refresh
 * it.
 */
package ru.cylevel.cx.data.dataset;

import ru.cylevel.cx.exception.CxIndexOutOfBoundsException;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxNullArgumentException;

final class KeyComposite implements Cloneable {
	private Object[] _values;
	private int _hashCode;
	
	private KeyComposite() {}
	
	public KeyComposite(Object... values) {
		setValues(values);
	}
	
	/**
	 * The array is kept by reference, not copied, so later writes to the caller's array skip the
	 * hash update. Example: ("a", 5) gives 97 | (5 << 1) = 107.
	 */
	public void setValues(Object... values) {
		if (values == null)
			throw new CxNullArgumentException("values_");
		
		if (values.length == 0)
			throw new CxInvalidArgumentException("values_", "Composite key must contain at least 2 values");
		
		if (values.length > 24)
			throw new CxInvalidArgumentException("values_", "Too long composite key (length:{0}, max: 24)", values.length);
		
		int hash = 0;
		for(int i = 0; i < values.length; i++) {
			if (values[i] == null)
				throw new CxInvalidArgumentException("values_", "Key value can not be null");
			
			hash |= values[i].hashCode() << i;
		}
		
		_values = values;
		_hashCode = hash;
	}
	
	public void setValue(int index, Object value) {
		if (value == null)
			throw new CxNullArgumentException("value_");
		
		if (index < 0 || index >= _values.length)
			throw new CxIndexOutOfBoundsException(index);
		
		// Changing a value changes the hash, so a key should not be altered while it sits in a
		// hash-based collection.
		_values[index] = value;
		// recompute the hash for the updated values
		setValues(_values);
	}
	
	public boolean equals(Object other) {
		if (other == null)
			return false;
		
		if (getClass() != other.getClass())
			return false;
		
		KeyComposite o = (KeyComposite)other;
		
		// Cached hashes are compared first as a cheap reject before the per-element checks.
		if (_hashCode != o._hashCode)
			return false;
		
		if (_values.length != o._values.length)
			return false;
		
		for(int i = 0; i < _values.length; i++)
			if (!_values[i].equals(o._values[i]))
				return false;
		
		return true;
	}
	
	public int hashCode() {
		return _hashCode;
	}
	
	protected Object clone() throws CloneNotSupportedException {
		// The private constructor skips validation. The array copy is shallow, so the values
		// themselves are shared with the original.
		KeyComposite result = new KeyComposite();
		
		result._hashCode = _hashCode;
		result._values = new Object[_values.length];
		
		System.arraycopy(_values, 0, result._values, 0, _values.length);
		
		return result;
	}
	
	public String toString() {
		StringBuilder result = new StringBuilder("Key(");
		
		for(int i = 0; i < _values.length; i++) {
			if(i > 0)
				result.append(", ");
			result.append(_values[i]);
		}
		
		return result.append(')').toString();
	}
}
