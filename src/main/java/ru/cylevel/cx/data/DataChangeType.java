/*
 * The declaration order matters: DataSet.cancelChanges undoes inserts, then updates, then deletes.
 */
package ru.cylevel.cx.data;

public enum DataChangeType {
	Insert,
	Update,
	Delete
}
