package ru.cylevel.cx.data;

/**
 * What a provider or a binary reader loads records into. Between beginLoading and endLoading the
 * columns may be set again, append starts a new record and put sets a value of that record.
 */
public interface DataStorage {
	void beginLoading();

	void endLoading();

	void clearColumns();

	void addColumn(String name, FieldType fieldType, boolean inKey);

	void append();

	void put(int index, Object value);
}
