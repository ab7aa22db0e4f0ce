package ru.cylevel.cx.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners of one event. raise calls each listener registered at that moment, in order.
 */
public class SimpleEventContainer<TArgs> {

	private final List<Action1<TArgs>> _listeners = new ArrayList<Action1<TArgs>>();

	public synchronized void register(Action1<TArgs> listener) {
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	public synchronized boolean hasListeners() {
		return !_listeners.isEmpty();
	}

	public void raise(TArgs args) {
		List<Action1<TArgs>> listeners;
		synchronized (this) {
			listeners = new ArrayList<Action1<TArgs>>(_listeners);
		}
		for (Action1<TArgs> listener : listeners)
			listener.perform(args);
	}
}
