package ru.cylevel.cx.data.dataset;

/**
 * Created: made by the data set, not added yet. New: added, not stored yet. Original: as loaded or
 * stored. Modified: edited since. Disposed: removed from its data set.
 */
public enum DataRowState {
	Created,
	New,
	Original,
	Modified,
	Disposed;

	public boolean isEditable() {
		return this != Disposed;
	}

	public boolean allowRead() {
		return this != Disposed;
	}
}
