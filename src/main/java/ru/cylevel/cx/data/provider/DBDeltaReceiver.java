package ru.cylevel.cx.data.provider;

import ru.cylevel.cx.data.DataChangeType;
import ru.cylevel.cx.data.RWLock;

/**
 * Takes the changes a provider receives from its server. The provider holds the write lock from
 * startProcessingDelta to endProcessingDelta; each changed item starts with nextChange, and putValue
 * sets the values of that item.
 */
public interface DBDeltaReceiver {
	RWLock getLockObject();

	void startProcessingDelta();

	void endProcessingDelta();

	/**
	 * key is one value for a simple key, Object[] for a composite one. Returns the change made:
	 * an insert of a known key or an update of an unknown one is made as an update or an insert,
	 * a delete of an unknown key gives null.
	 */
	DataChangeType nextChange(DataChangeType changeType, StringBuffer traceInfo, Object key);

	void putValue(int fieldIndex, Object value);

	/**
	 * Who is to be told about the changes, or null when nobody is.
	 */
	Object getSubscribersInfo();

	void notifySubscribers(Object subscribersInfo);
}
