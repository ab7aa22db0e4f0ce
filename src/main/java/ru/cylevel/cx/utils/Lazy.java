package ru.cylevel.cx.utils;

/**
 * A value created by createValue on the first get, then kept.
 */
public abstract class Lazy<TValue> {

	private volatile boolean _isCreated;
	private TValue _value;

	public TValue get() {
		if (!_isCreated) {
			synchronized (this) {
				if (!_isCreated) {
					_value = createValue();
					_isCreated = true;
				}
			}
		}
		return _value;
	}

	public boolean isCreated() {
		return _isCreated;
	}

	protected abstract TValue createValue();
}
