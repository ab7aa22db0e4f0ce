/*
 * Extends the library's synchronized property with a name and a log level, so that each value
 * change the base class reports is also written to CxLog at that level. A null name turns this
 * logging off.
 */
package am.rocket.driver.common.utils;

public class PropertyWithEventSynchronized<T> extends ru.cylevel.cx.utils.PropertyWithEventSynchronized<T> {

	private String _name;
	private int _changedLogLevel;
	
	public PropertyWithEventSynchronized(String name) {
		this(name, null);
	}

	public PropertyWithEventSynchronized(String name, T initialValue) {
		// Defaults the change log level to 10.
		this(name, 10, initialValue);
	}

	public PropertyWithEventSynchronized(String name, int changedLogLevel, T initialValue) {
		super(initialValue);
		
		_name = name;
		_changedLogLevel = changedLogLevel;
	}

	@Override
	protected void onValueChanged(T oldValue, T newValue) {
		super.onValueChanged(oldValue, newValue);
		
		if (_name != null)
			CxLog.d(_changedLogLevel, "Property {0} has changed (OldValue: {1}, NewValue: {2})", _name, oldValue, newValue);
	}

}
