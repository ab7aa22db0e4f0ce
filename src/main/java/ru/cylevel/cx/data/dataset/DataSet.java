/*
 * Holds a table's rows in memory under one CxRWLock that it shares with those rows. _rows keeps
 * the live rows in order, _rowsByKey finds them by key, and _deletedRows keeps deletions not yet
 * accepted. Loading runs beginLoading, then append and put for each record, then endLoading.
 * Reading changes runs startReading, then focus, getChanges and applyChanges or cancelChanges by
 * index, then endReading. Both of these sequences hold the write lock from start to end. Server
 * deltas run nextChange and putValue for each row and take no lock of their own; getLockObject
 * hands out the lock.
 */
package ru.cylevel.cx.data.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import ru.cylevel.cx.data.CxRWLock;
import ru.cylevel.cx.data.DataChangeType;
import ru.cylevel.cx.data.DataStorage;
import ru.cylevel.cx.data.FieldType;
import ru.cylevel.cx.data.RWLock;
import ru.cylevel.cx.data.provider.DBDeltaReader;
import ru.cylevel.cx.data.provider.DBDeltaReceiver;
import ru.cylevel.cx.data.provider.DBDeltaSource;
import ru.cylevel.cx.exception.CxEmptyNameException;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.utils.Action1;
import ru.cylevel.cx.utils.SimpleEventContainer;

/**
 * In-memory table: columns, rows found by their primary key (the value itself for one key column,
 * a KeyComposite for several) and the rows' changes until they are accepted or cancelled. A
 * provider loads it (DataStorage), reads its changes (DBDeltaSource) and applies its server's
 * changes to it (DBDeltaReceiver). The data set and its rows share one lock.
 */
public class DataSet implements DataStorage, DBDeltaSource, DBDeltaReceiver {
	/**
	 * The data set is passed as the owner, so a lock timeout reports which data set it was.
	 */
	private final RWLock _lock = new CxRWLock(this);
	private final ArrayList<DataColumn> _columns = new ArrayList<>();
	/**
	 * Key columns in key order; an empty array means there is no key, so hasPrimaryKey is only a
	 * length check.
	 */
	DataColumn[] _primaryKey = new DataColumn[0];
	private final ArrayList<DataRow> _rows = new ArrayList<>();
	/**
	 * The map key is the value itself for one key column and a KeyComposite for several. Only rows
	 * in _rows are registered here; pending deletions are not.
	 */
	private final HashMap<Object, DataRow> _rowsByKey = new HashMap<>();
	// rows deleted since the last accept, still to be sent
	private final ArrayList<DataRow> _deletedRows = new ArrayList<>();
	private final SimpleEventContainer<DataSet> _changed = new SimpleEventContainer<>();
	/**
	 * True between beginLoading and endLoading; the write lock stays held for that whole span.
	 */
	private boolean _loading;
	/**
	 * The record being filled by put. It joins _rows only when the next append or endLoading
	 * finishes it.
	 */
	private DataRow _loadingRow;
	/**
	 * Snapshot of the changed rows from startReading to endReading; the indexes given to focus,
	 * applyChanges and cancelChanges refer to this list.
	 */
	private ArrayList<DataRow> _deltaItems;
	private DataRow _focusedRow;
	/**
	 * The row that putValue writes into, from one nextChange until the next one or until
	 * endProcessingDelta.
	 */
	private DataRow _deltaRow;

	/* Columns */

	public int getColumnsCount() {
		_lock.lockRead();
		try {
			return _columns.size();
		} finally {
			_lock.unlockRead();
		}
	}

	public DataColumn getColumn(int index) {
		_lock.lockRead();
		try {
			return _columns.get(index);
		} finally {
			_lock.unlockRead();
		}
	}

	/**
	 * Unlike getColumnsCount and getColumn, these take no lock.
	 */
	int getColumnsCountInternal() {
		return _columns.size();
	}

	DataColumn getColumnInternal(int index) {
		return _columns.get(index);
	}

	/**
	 * Names are matched ignoring case; null when there is no such column.
	 */
	DataColumn getColumnInternal(String name) {
		// This is a linear scan where the first match wins, so two names that differ only in case
		// resolve to the earlier column.
		for (DataColumn column : _columns)
			if (column.getName().equalsIgnoreCase(name))
				return column;
		return null;
	}

	void checkColumnIsMember(DataColumn column) {
		// Membership is tested by identity of the owning data set.
		if (column.getDataSet() != this)
			throw new CxInvalidOperationException("Specified column is not a member of current DataSet");
	}

	boolean hasPrimaryKey() {
		return _primaryKey.length > 0;
	}

	void checkSupportsPrimaryKey() {
		if (!hasPrimaryKey())
			throw new CxInvalidOperationException("DataSet has no primary key");
	}

	@Override
	public void clearColumns() {
		_lock.lockWrite();
		try {
			// Columns may change only while there are no rows, because rows store their values by
			// column index.
			checkNoRows();
			_columns.clear();
			_primaryKey = new DataColumn[0];
		} finally {
			_lock.unlockWrite();
		}
	}

	/**
	 * Key columns make the primary key in the order they are added.
	 */
	@Override
	public void addColumn(String name, FieldType fieldType, boolean inKey) {
		// trim makes a name made only of blanks count as empty.
		if (name == null || name.trim().isEmpty())
			throw new CxEmptyNameException("name_");
		if (fieldType == null)
			throw new CxNullArgumentException("fieldType_");
		_lock.lockWrite();
		try {
			checkNoRows();
			// index is the current column count, and keyIndex is the next key position; adding key
			// columns A and then B gives them keyIndex 0 and 1, while a non-key column gets -1.
			DataColumn column = new DataColumn(this, name, fieldType, _columns.size(), inKey ? _primaryKey.length : -1);
			_columns.add(column);
			if (inKey) {
				// The key array is copied one element longer for each key column, and the new
				// column goes last.
				_primaryKey = Arrays.copyOf(_primaryKey, _primaryKey.length + 1);
				_primaryKey[_primaryKey.length - 1] = column;
			}
		} finally {
			_lock.unlockWrite();
		}
	}

	private void checkNoRows() {
		// Columns are also refused while deletions await acceptance or a loaded record is still
		// pending.
		if (!_rows.isEmpty() || !_deletedRows.isEmpty() || _loadingRow != null)
			throw new CxInvalidOperationException("Columns can not be changed while the DataSet has rows");
	}

	/* Rows */

	public int getRowsCount() {
		_lock.lockRead();
		try {
			return _rows.size();
		} finally {
			_lock.unlockRead();
		}
	}

	public DataRow getRow(int index) {
		_lock.lockRead();
		try {
			return _rows.get(index);
		} finally {
			_lock.unlockRead();
		}
	}

	/**
	 * The key values in key column order; null when no row has this key.
	 */
	public DataRow findRow(Object... key) {
		_lock.lockRead();
		try {
			checkSupportsPrimaryKey();
			return _rowsByKey.get(toKey(convertKey(key)));
		} finally {
			_lock.unlockRead();
		}
	}

	/**
	 * A row to fill and then add with addRow.
	 */
	public DataRow newRow() {
		return new DataRow(this, _lock);
	}

	public void addRow(DataRow row) {
		if (row == null)
			throw new CxNullArgumentException("row_");
		_lock.lockWrite();
		try {
			// Only the Created state passes, so rows that are already added, loaded or disposed
			// are refused, as are rows of another data set.
			if (row.getDataSet() != this || row.state() != DataRowState.Created)
				throw new CxInvalidOperationException("Only a created row of this DataSet can be added, row state {0}", row.state());
			if (hasPrimaryKey()) {
				// putRowKey throws on a duplicate key before the state changes or the row is
				// listed, so a failed add leaves the data set as it was.
				row.initPrimaryKey(false);
				putRowKey(row);
			}
			row.setState(DataRowState.New);
			_rows.add(row);
		} finally {
			_lock.unlockWrite();
		}
	}

	/**
	 * A new row is dropped at once; another row is kept until its deletion is accepted or
	 * cancelled.
	 */
	public void deleteRow(DataRow row) {
		if (row == null)
			throw new CxNullArgumentException("row_");
		_lock.lockWrite();
		try {
			// remove doubles as the membership test; a row that is already deleted is no longer in
			// _rows and is refused.
			if (row.getDataSet() != this || !_rows.remove(row))
				throw new CxInvalidOperationException("Row is not a member of current DataSet");
			// Unregistering the key at once lets another row take it.
			if (hasPrimaryKey())
				_rowsByKey.remove(row.getPrimaryKey());
			// A New row was never sent, so it is disposed with no pending deletion. An Original or
			// Modified row waits in _deletedRows for acceptChanges or cancelChanges.
			if (row.state() == DataRowState.New)
				row.setState(DataRowState.Disposed);
			else
				_deletedRows.add(row);
		} finally {
			_lock.unlockWrite();
		}
	}

	public void acceptChanges() {
		// startReading takes the write lock and snapshots the changes; each change is applied by
		// index, and endReading releases the lock even if one of them throws.
		int count = startReading();
		try {
			for (int i = 0; i < count; i++)
				applyChanges(i);
		} finally {
			endReading();
		}
	}

	/**
	 * New rows go first, then edits, then deletions, as a new row may hold a key that another row
	 * goes back to.
	 */
	public void cancelChanges() {
		int count = startReading();
		try {
			// All types are collected before anything is undone, because cancelling alters the
			// _deletedRows membership and the states that focus reads.
			DataChangeType[] types = new DataChangeType[count];
			for (int i = 0; i < count; i++)
				types[i] = focus(i);
			// There are three passes, in the order Insert, Update, Delete. For example, if a new
			// row holds key 5 and a deleted row had key 5, dropping the new row first frees the
			// key for the deleted row's putRowKey.
			for (DataChangeType type : DataChangeType.values())
				for (int i = 0; i < count; i++)
					if (types[i] == type)
						cancelChanges(i);
		} finally {
			endReading();
		}
	}

	/**
	 * listener is called after each server delta that changed rows.
	 */
	public void registerChangedListener(Action1<DataSet> listener) {
		// Listeners are only called through notifySubscribers; this data set does not call them
		// itself.
		_changed.register(listener);
	}

	/* Keys */

	void setRowKey(Object newKey, DataRow row) {
		// Refuses a key held by another row. Re-registering a row under its own key is allowed,
		// and remove(key, row) fails unless the row is registered under its old key.
		DataRow other = _rowsByKey.get(newKey);
		if (other != null && other != row)
			throw newDuplicateKey(newKey);
		if (!_rowsByKey.remove(row.getPrimaryKey(), row))
			throw new CxInvalidOperationException("Row is not a member of current DataSet");
		_rowsByKey.put(newKey, row);
	}

	private void putRowKey(DataRow row) {
		Object key = row.getPrimaryKey();
		if (_rowsByKey.containsKey(key))
			throw newDuplicateKey(key);
		_rowsByKey.put(key, row);
	}

	private Object[] convertKey(Object[] values) {
		// Each value must match a key column, and each is passed through that column's
		// tryConvertValue before the HashMap lookup, which compares by equals.
		if (values.length != _primaryKey.length)
			throw new CxInvalidArgumentException("key_", "Primary key contains {0} value(s) but {1} specified", _primaryKey.length, values.length);
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = _primaryKey[i].fieldType().tryConvertValue(values[i]);
		return result;
	}

	private static Object toKey(Object[] values) {
		// Lookups with several key columns rely on the equals and hashCode of KeyComposite.
		return values.length == 1 ? values[0] : new KeyComposite(values);
	}

	private static CxException newDuplicateKey(Object key) {
		return new CxInvalidOperationException("Row with key {0} already exists", key);
	}

	/* DataStorage: loading replaces all rows */

	@Override
	public void beginLoading() {
		// The write lock taken here is held until endLoading, across all the append and put calls.
		_lock.lockWrite();
		// A nested beginLoading gives back its own extra hold and changes nothing; the outer hold
		// remains until endLoading.
		if (_loading) {
			_lock.unlockWrite();
			return;
		}
		_loading = true;
		// Every row, pending deletions included, is disposed, so loading replaces the content and
		// discards unsent changes.
		for (DataRow row : _rows)
			row.setState(DataRowState.Disposed);
		for (DataRow row : _deletedRows)
			row.setState(DataRowState.Disposed);
		_rows.clear();
		_deletedRows.clear();
		_rowsByKey.clear();
	}

	@Override
	public void endLoading() {
		// Without a beginLoading there is no hold to release.
		if (!_loading)
			return;
		try {
			// The last record is added here; if that throws, the flag and the lock are still
			// released.
			finishLoadingRow();
		} finally {
			_loading = false;
			_lock.unlockWrite();
		}
	}

	@Override
	public void append() {
		checkLoading();
		// The previous record is added before a new one starts.
		finishLoadingRow();
		_loadingRow = new DataRow(this, _lock);
	}

	@Override
	public void put(int index, Object value) {
		checkLoading();
		if (_loadingRow == null)
			throw new CxInvalidOperationException("No record appended");
		// Loaded values go into the original values, so a loaded row counts as unchanged.
		_loadingRow.putToOriginal(index, value);
	}

	private void checkLoading() {
		if (!_loading)
			throw new CxInvalidOperationException("Loading is not started");
	}

	private void finishLoadingRow() {
		DataRow row = _loadingRow;
		if (row == null)
			return;
		_loadingRow = null;
		// A duplicate key throws from putRowKey; _loadingRow is already cleared by then, so that
		// record is dropped.
		if (hasPrimaryKey()) {
			row.initPrimaryKey(true);
			putRowKey(row);
		}
		row.setState(DataRowState.Original);
		_rows.add(row);
	}

	/* DBDeltaSource: deletions first, then new and modified rows */

	@Override
	public int startReading() {
		// The write lock taken here stays held until endReading, which must follow.
		_lock.lockWrite();
		// Deleted rows come first, then New and Modified rows in row order; Original rows are
		// skipped.
		_deltaItems = new ArrayList<>(_deletedRows);
		for (DataRow row : _rows)
			if (row.state() == DataRowState.New || row.state() == DataRowState.Modified)
				_deltaItems.add(row);
		return _deltaItems.size();
	}

	@Override
	public void endReading() {
		_deltaItems = null;
		_focusedRow = null;
		_lock.unlockWrite();
	}

	@Override
	public DataChangeType focus(int index) {
		_focusedRow = _deltaItems.get(index);
		// A deletion is recognized by membership in _deletedRows and not by state, since deleteRow
		// leaves the state of a non-New row unchanged.
		if (_deletedRows.contains(_focusedRow))
			return DataChangeType.Delete;
		return _focusedRow.state() == DataRowState.New ? DataChangeType.Insert : DataChangeType.Update;
	}

	@Override
	public void getChanges(DBDeltaReader reader) {
		DataRow row = _focusedRow;
		Object[] original = row.getOriginalValuesArray();
		Object[] current = row.getCurrentValuesArray();
		boolean[] changed = row.getValuesChangedFlagsArray();
		// An insert sends every column with a null old value, using the current values when the
		// row has them and the original values otherwise. An update sends only the flagged
		// columns, with old and new values, and sends nothing when there is no flags array.
		boolean isInsert = row.state() == DataRowState.New;
		for (int i = 0; i < _columns.size(); i++) {
			if (isInsert)
				reader.putChangedValue(i, _columns.get(i).fieldType(), null, current != null ? current[i] : original[i]);
			else if (changed != null && changed[i])
				reader.putChangedValue(i, _columns.get(i).fieldType(), original[i], current[i]);
		}
	}

	@Override
	public void getOriginalValue(DBDeltaReader reader, int fieldIndex) {
		reader.putOriginalValue(fieldIndex, _columns.get(fieldIndex).fieldType(), _focusedRow.getOriginalValuesArray()[fieldIndex]);
	}

	@Override
	public void applyChanges(int index) {
		DataRow row = _deltaItems.get(index);
		// A deleted row leaves the pending list and is disposed; any other row accepts its own
		// changes.
		if (_deletedRows.remove(row))
			row.setState(DataRowState.Disposed);
		else
			row.applyChanges();
	}

	@Override
	public void cancelChanges(int index) {
		DataRow row = _deltaItems.get(index);
		// Undoing a deletion restores the values, registers the key again, which throws if another
		// row now holds it, and appends the row at the end of _rows.
		if (_deletedRows.contains(row)) {
			row.cancelChanges();
			if (hasPrimaryKey())
				putRowKey(row);
			_deletedRows.remove(row);
			_rows.add(row);
		} else if (row.state() == DataRowState.New) {
			_rows.remove(row);
			if (hasPrimaryKey())
				_rowsByKey.remove(row.getPrimaryKey());
			row.setState(DataRowState.Disposed);
		} else {
			// The key is read before cancelling; if restoring the values changes it, the row is
			// moved under its restored key.
			Object key = hasPrimaryKey() ? row.getPrimaryKey() : null;
			row.cancelChanges();
			if (key != null && !key.equals(row.getPrimaryKey())) {
				_rowsByKey.remove(key);
				putRowKey(row);
			}
		}
	}

	/* DBDeltaReceiver: server changes go to the original values */

	@Override
	public RWLock getLockObject() {
		return _lock;
	}

	@Override
	public void startProcessingDelta() {
		_deltaRow = null;
	}

	@Override
	public void endProcessingDelta() {
		// This finishes the last row of the delta, as each nextChange finishes the row before it.
		finishDeltaRow();
	}

	@Override
	public DataChangeType nextChange(DataChangeType changeType, StringBuffer traceInfo, Object key) {
		// The earlier row is finished first, so its key is updated before the incoming key is
		// looked up.
		finishDeltaRow();
		// key is either one value or an Object[] in key column order; because convertKey needs one
		// value per key column, a data set without a key refuses a single value.
		Object[] keyValues = convertKey(key instanceof Object[] ? (Object[]) key : new Object[] { key });
		Object rowKey = toKey(keyValues);
		if (traceInfo != null)
			traceInfo.append(changeType).append(' ').append(rowKey);
		DataRow row = _rowsByKey.get(rowKey);
		// Deleting an unknown key returns null. A known row is removed and disposed at once, even
		// if it has local edits.
		if (changeType == DataChangeType.Delete) {
			if (row == null)
				return null;
			_rows.remove(row);
			_rowsByKey.remove(rowKey);
			row.setState(DataRowState.Disposed);
			return DataChangeType.Delete;
		}
		// For an existing row, the following putValue calls write into it.
		if (row != null) {
			_deltaRow = row;
			return DataChangeType.Update;
		}
		// An unknown key creates an Original row holding only its key values, which putValue then
		// completes; the key is absent from the map, so put adds it without a duplicate check.
		row = new DataRow(this, _lock);
		for (int i = 0; i < keyValues.length; i++)
			row.putToOriginal(_primaryKey[i].getIndex(), keyValues[i]);
		row.initPrimaryKey(true);
		row.setState(DataRowState.Original);
		_rowsByKey.put(rowKey, row);
		_rows.add(row);
		_deltaRow = row;
		return DataChangeType.Insert;
	}

	/**
	 * A value the row has edited locally stays as edited in the current values.
	 */
	@Override
	public void putValue(int fieldIndex, Object value) {
		DataRow row = _deltaRow;
		if (row == null)
			throw new CxInvalidOperationException("No delta item started");
		// Every value goes into the original values. The current value follows only when the row
		// has a flags array and this column is not flagged.
		row.putToOriginal(fieldIndex, value);
		boolean[] changed = row.getValuesChangedFlagsArray();
		if (changed != null && !changed[fieldIndex])
			row.putToCurrent(fieldIndex, value);
	}

	/**
	 * A row without local edits whose key values the server changed is found by its new key.
	 */
	private void finishDeltaRow() {
		DataRow row = _deltaRow;
		_deltaRow = null;
		// Only a row without current values has its key rebuilt. For example, if the server
		// changes key 5 to 7, the entry for 5 is removed and 7 is added without a duplicate check.
		// A row with current values stays under its old key.
		if (row != null && row.getCurrentValuesArray() == null) {
			Object oldKey = row.getPrimaryKey();
			row.initPrimaryKey(true);
			_rowsByKey.remove(oldKey);
			_rowsByKey.put(row.getPrimaryKey(), row);
		}
	}

	@Override
	public Object getSubscribersInfo() {
		// Returns null when no listener is registered; otherwise it returns the container itself,
		// which notifySubscribers casts back.
		return _changed.hasListeners() ? _changed : null;
	}

	/**
	 * The argument must be what getSubscribersInfo returned; no lock is taken while raising.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void notifySubscribers(Object subscribersInfo) {
		((SimpleEventContainer<DataSet>) subscribersInfo).raise(this);
	}
}
