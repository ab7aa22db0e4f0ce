/*
 * Gets the old and new value after a PropertyWithEventSynchronized changes.
 */
package ru.cylevel.cx.utils;

public interface PropertyChangedEventListener<T> {
	void onPropertyChanged(T oldValue, T newValue);
}
