package ru.cylevel.cx.data.provider;

import ru.cylevel.cx.data.DataChangeType;

/**
 * Local changes to be sent by DataProvider.applyUpdates. startReading fixes the list of changed
 * items and returns their count; items are then addressed by index until endReading.
 */
public interface DBDeltaSource {
	int startReading();

	void endReading();

	DataChangeType focus(int index);

	void getChanges(DBDeltaReader reader);

	void getOriginalValue(DBDeltaReader reader, int fieldIndex);

	/**
	 * The item's changes were stored: they become its original state.
	 */
	void applyChanges(int index);

	/**
	 * The item's changes were refused: the item goes back to its original state.
	 */
	void cancelChanges(int index);
}
