package ru.cylevel.cx.data.provider;

import ru.cylevel.cx.data.DataParameter;
import ru.cylevel.cx.data.DataStorage;
import ru.cylevel.cx.data.RWLock;

/**
 * Source of records: loads them into a DataStorage, sends local changes back and passes the
 * server's changes to its delta receiver.
 */
public abstract class DataProvider {
	protected DBDeltaReceiver _deltaReceiver;

	public abstract int getParamsCount();

	public abstract Iterable<DataParameter> getParams();

	public abstract DataParameter getParam(String name);

	public abstract Object getParamValue(String paramName);

	public abstract DataParameter setParamValue(String paramName, Object value);

	public abstract boolean canChangeParams();

	public abstract void setCanChangeParams(boolean value);

	/**
	 * Sets the columns of destination without loading records.
	 */
	public abstract void setInitStructure(DataStorage destination);

	/**
	 * Loads at most recordsCount records (all of them when it is zero or less) into destination.
	 */
	public abstract void getRecords(DataStorage destination, int recordsCount);

	/**
	 * Sends the changes of source; returns how many changed items were sent.
	 */
	public abstract int applyUpdates(DBDeltaSource source);

	public abstract void setLockObject(RWLock lockObject);

	/**
	 * Server changes go to receiver from now on, under its lock.
	 */
	public void setDeltaReceiver(DBDeltaReceiver receiver) {
		setLockObject(receiver.getLockObject());
		_deltaReceiver = receiver;
	}

	/**
	 * No server changes are passed on after close.
	 */
	public void close() {
		_deltaReceiver = null;
	}

	/**
	 * Runs task on a thread of its own.
	 */
	protected void startDeltaProcessing(Runnable task) {
		Thread thread = new Thread(task, "DeltaProcessing " + getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}
}
