package ru.cylevel.cx.data.provider;

import ru.cylevel.cx.data.FieldType;

/**
 * Takes the values of the item a DBDeltaSource is focused on.
 */
public interface DBDeltaReader {
	/**
	 * A field the item changed (for an insert: every field, oldValue null).
	 */
	void putChangedValue(int fieldIndex, FieldType type, Object oldValue, Object value);

	void putOriginalValue(int fieldIndex, FieldType type, Object oldValue);
}
