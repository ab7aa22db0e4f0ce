/*
 * The value and the listener list share the instance lock, but listeners are called after it is
 * released, so a listener can call back into the property.
 */
package ru.cylevel.cx.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A value whose changes are reported to the registered listeners. set reports only a change:
 * setting an equal value does nothing.
 */
public class PropertyWithEventSynchronized<T> {

	private T _value;
	private final List<PropertyChangedEventListener<T>> _listeners = new ArrayList<PropertyChangedEventListener<T>>();

	public PropertyWithEventSynchronized() {
	}

	public PropertyWithEventSynchronized(T initialValue) {
		_value = initialValue;
	}

	public synchronized T get() {
		return _value;
	}

	public synchronized boolean isNull() {
		return _value == null;
	}

	public void set(T value) {
		T oldValue;
		synchronized (this) {
			oldValue = _value;
			// Equality uses CxComparer, so two nulls or arrays with equal content count as no
			// change, and nobody is notified.
			if (CxComparer.isEqual(oldValue, value))
				return;
			_value = value;
		}
		// Listeners run outside the lock, with the old value captured inside it.
		onValueChanged(oldValue, value);
	}

	public synchronized void register(PropertyChangedEventListener<T> listener) {
		// A listener registered twice, as judged by equals, is kept once.
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	public synchronized void unregister(PropertyChangedEventListener<T> listener) {
		_listeners.remove(listener);
	}

	protected void onValueChanged(T oldValue, T newValue) {
		List<PropertyChangedEventListener<T>> listeners;
		synchronized (this) {
			// Listeners are notified from a snapshot, so a listener may register or unregister
			// during the notification without changing the current round.
			listeners = new ArrayList<PropertyChangedEventListener<T>>(_listeners);
		}
		for (PropertyChangedEventListener<T> listener : listeners)
			listener.onPropertyChanged(oldValue, newValue);
	}

	@Override
	public String toString() {
		return String.valueOf(get());
	}
}
