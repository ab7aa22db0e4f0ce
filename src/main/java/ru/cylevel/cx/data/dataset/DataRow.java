/*
 * Holds one row of a DataSet: original values, lazily created current values with per-column
 * change flags, a state, and a cached primary key that follows the key columns. Reads take the
 * row's RWLock in read mode and writes take it in write mode. Every write goes through
 * setWithKeyCheck: it converts the value via FieldType, skips equal values, asks the DataSet to
 * re-key the row when a key column changes, then lets setInternal record the change. applyChanges
 * and cancelChanges either promote or discard the current values together with the key snapshot.
 */
package ru.cylevel.cx.data.dataset;

import java.util.Arrays;

import ru.cylevel.cx.data.FieldType;
import ru.cylevel.cx.data.RWLock;
import ru.cylevel.cx.exception.CxEmptyNameException;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidArgumentException;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.exception.CxNullArgumentException;
import ru.cylevel.cx.utils.CxComparer;

public class DataRow {

  private DataSet _dataSet;

  private final RWLock _lock;

  /**
   * Only one of the two current-key fields is used, chosen by the primary key's column count;
   * _keyOriginal is the key as of the last apply or initPrimaryKey(true).
   */
  private Object _keyCurrentSimple;
  private KeyComposite _keyCurrentComposite;
  private Object _keyOriginal;
  private DataRowState _state;
  private Object[] _valuesOriginal;
  /**
   * Null until the first edit; _valuesChangedFlags is allocated at the same moment with the same
   * length.
   */
  private Object[] _valuesCurrent;
  private boolean[] _valuesChangedFlags;
  private Object _tag;

  protected DataRow(DataSet dataSet, RWLock lock) {
    super();
    if (dataSet == null) {
      throw new CxNullArgumentException("dataSet_");
    }
    if (lock == null) {
      throw new CxNullArgumentException("lock_");
    }
    _state = DataRowState.Created;
    _dataSet = dataSet;
    _lock = lock;
    // Only the original values are allocated here; their length fixes the column count that
    // checkColumnIndex enforces.
    _valuesOriginal = new Object[dataSet.getColumnsCountInternal()];
  }

  /**
   * Set full key at once
   * 
   * @param newKeys
   */
  public void setKey(Object... newKeys) {
    // The write lock is held for the whole method, so validation, re-keying and the value writes
    // happen as one step.
    _lock.lockWrite();
    try {
      checkStateEdit();
      _dataSet.checkSupportsPrimaryKey();

      // The key arity must match exactly, e.g. setKey(5) on a two-column key throws.
      if (_dataSet._primaryKey.length != newKeys.length) {
        throw new CxInvalidArgumentException("values_", "Primary key contains {0} value(s) but {1} specified", _dataSet._primaryKey.length, newKeys.length);
      }

      if (newKeys.length == 1) {
        // Simple key
        Object newKey = newKeys[0];
        if (newKey == null) {
          throwNullKeyException();
        }
        // An unchanged key returns before any conversion or re-keying.
        if (newKey.equals(_keyCurrentSimple)) {
          return;
        }

        DataColumn pkColumn = _dataSet._primaryKey[0];
        // The converted result is discarded; the call serves only to reject values the key
        // column's type cannot accept, and newKey is stored as given.
        FieldType.tryConvertValue(pkColumn.fieldType(), newKey);
        // setRowKey runs before any value or cached key changes, so if the DataSet rejects the key
        // the row keeps its old state; a Created row skips re-keying.
        if (_state != DataRowState.Created) {
          _dataSet.setRowKey(newKey, this);
        }
        setInternal(pkColumn.getIndex(), newKey);
        _keyCurrentSimple = newKey;
      } else {
        // Key composite
        for (int i = 0; i < newKeys.length; i++) {
          Object value = newKeys[i];
          if (value == null) {
            throwNullKeyException();
          }
          FieldType.tryConvertValue(_dataSet._primaryKey[i].fieldType(), value);
        }

        KeyComposite newKeyComposite = new KeyComposite(newKeys);
        if (newKeyComposite.equals(_keyCurrentComposite)) {
          return;
        }

        if (_state != DataRowState.Created) {
          _dataSet.setRowKey(newKeyComposite, this);
        }
        for (int i = 0; i < newKeys.length; i++) {
          setInternal(_dataSet._primaryKey[i].getIndex(), newKeys[i]);
        }
        _keyCurrentComposite = newKeyComposite;
      }
    } finally {
      _lock.unlockWrite();
    }
  }

  Object getPrimaryKey() {
    // The simple key takes precedence; when neither key form is set, the method throws rather than
    // returning null.
    Object key = _keyCurrentSimple != null ? _keyCurrentSimple : _keyCurrentComposite;
    if (key == null) {
      throw new CxException("Primary key is not specified for this row");
    }
    return key;
  }

  Object getOriginalPrimaryKey() {
    Object key = _keyOriginal;
    if (key == null) {
      throw new CxException("Original primary key is not specified for this row");
    }
    return key;
  }

  /**
   * Rebuilds the cached key from current values if edits exist, else from originals; with
   * setOriginal it also snapshots the key as the original. A DataSet with no key columns sets
   * nothing.
   */
  void initPrimaryKey(boolean setOriginal) {
    if (_dataSet._primaryKey.length > 1) {
      Object[] values = _valuesCurrent != null ? _valuesCurrent : _valuesOriginal;
      _keyCurrentComposite = new KeyComposite(collectPKeyValues(values));
      if (setOriginal) {
        _keyOriginal = _keyCurrentComposite;
      }
    } else if (_dataSet._primaryKey.length == 1) {
      _keyCurrentSimple = _valuesCurrent != null ? _valuesCurrent[_dataSet._primaryKey[0].getIndex()] : _valuesOriginal[_dataSet._primaryKey[0].getIndex()];
      if (setOriginal) {
        _keyOriginal = _keyCurrentSimple;
      }
    }
  }

  private Object[] collectPKeyValues(Object[] row) {
    Object[] keyValues = new Object[_dataSet._primaryKey.length];
    for (int i = 0; i < _dataSet._primaryKey.length; i++) {
      keyValues[i] = row[_dataSet._primaryKey[i].getIndex()];
    }
    return keyValues;
  }

  /**
   * Called from applyChanges so the committed key becomes the new original.
   */
  private void applyKeyToOriginal() {
    if (_dataSet.hasPrimaryKey()) {
      _keyOriginal = _dataSet._primaryKey.length == 1 ? _keyCurrentSimple : _keyCurrentComposite;
    }
  }

  private void revertKeyFromOriginal() {
    if (_dataSet.hasPrimaryKey()) {
      if (_dataSet._primaryKey.length == 1) {
        _keyCurrentSimple = _keyOriginal;
      } else {
        _keyCurrentComposite = (KeyComposite) _keyOriginal;
      }
    }
  }

  private void throwNullKeyException() throws CxInvalidArgumentException {
    throw new CxInvalidArgumentException("values_", "Key value can not be null");
  }

  public DataRowState state() {
    return _state;
  }

  void setState(DataRowState newState) {
    _state = newState;
    // Disposing also drops the DataSet link, so getDataSet returns null afterwards.
    if (newState == DataRowState.Disposed) {
      _dataSet = null;
      return;
    }
  }

  protected void checkStateEdit() {
    if (!_state.isEditable()) {
      throw new CxInvalidOperationException("Row is not editable, row state {0}", _state.toString());
    }
  }

  protected void checkStateRead() {
    if (!_state.allowRead()) {
      throw new CxInvalidOperationException("Reading from disposed row is not available");
    }
  }

  /* Columns access */

  public Object get(int index) {
    // State and index are validated before the read lock is taken.
    checkStateRead();
    checkColumnIndex(index);
    _lock.lockRead();
    try {
      return internalGetWithStateCheck(index);
    } finally {
      _lock.unlockRead();
    }
  }

  public Object get(String columnName) {
    checkStateRead();
    // Null, empty and whitespace-only names are all rejected with CxEmptyNameException.
    if (columnName == null || columnName.trim().isEmpty()) {
      throw new CxEmptyNameException("columnName_");
    }
    _lock.lockRead();
    try {
      DataColumn column = _dataSet.getColumnInternal(columnName);
      if (column == null) {
        throw newColumnNotFound(columnName);
      }
      return internalGetWithStateCheck(column.getIndex());
    } finally {
      _lock.unlockRead();
    }
  }

  public Object get(DataColumn column) {
    checkStateRead();
    if (column == null) {
      throw new CxNullArgumentException("column_");
    }
    _lock.lockRead();
    try {
      // internalGet also verifies the column belongs to this row's DataSet before reading by
      // index.
      return internalGet(column);
    } finally {
      _lock.unlockRead();
    }
  }

  protected Object internalGet(DataColumn column) {
    checkStateRead();
    _dataSet.checkColumnIsMember(column);
    return internalGet(column.getIndex());
  }

  private Object internalGetWithStateCheck(int index) {
    checkStateRead();
    return internalGet(index);
  }

  private Object internalGet(int index) {
    // Once any edit has happened, every column is read from the current copy, since setInternal
    // copies all originals into it.
    if (_valuesCurrent != null) {
      return _valuesCurrent[index];
    }
    return _valuesOriginal[index];
  }

  public void set(int index, Object value) {
    // The index is checked before the lock; any index from 0 to columns-1 is accepted.
    checkColumnIndex(index);
    _lock.lockWrite();
    try {
      DataColumn column = _dataSet.getColumnInternal(index);
      setWithKeyCheck(column, value);
    } finally {
      _lock.unlockWrite();
    }
  }

  public void set(String columnName, Object value) {
    if (columnName == null || columnName.trim().isEmpty()) {
      throw new CxEmptyNameException("columnName_");
    }
    _lock.lockWrite();
    try {
      DataColumn column = _dataSet.getColumnInternal(columnName);
      if (column == null) {
        throw newColumnNotFound(columnName);
      }
      setWithKeyCheck(column, value);
    } finally {
      _lock.unlockWrite();
    }
  }

  public void set(DataColumn column, Object value) {
    if (column == null) {
      throw new CxNullArgumentException("column_");
    }
    _lock.lockWrite();
    try {
      internalSet(column, value);
    } finally {
      _lock.unlockWrite();
    }
  }

  protected void internalSet(DataColumn column, Object value) throws CxException {
    // The identity check rejects a column from another DataSet, even one with the same name or
    // index.
    if (column.getDataSet() != _dataSet) {
      throw new CxInvalidOperationException("Specified column is not a member of current DataSet");
    }
    setWithKeyCheck(column, value);
  }

  private void setWithKeyCheck(DataColumn column, Object value) throws CxException {
    // The converted value replaces the argument, so the stored value is the FieldType form, e.g.
    // Int32 stores what CxConvert.castInt returns.
    checkStateEdit();
    value = FieldType.tryConvertValue(column.fieldType(), value);
    Object oldValue = internalGet(column.getIndex());
    // Setting an equal value does nothing: no change flag is set and the state stays the same.
    if (CxComparer.isEqual(value, oldValue)) {
      return;
    }

    if (column.inKey()) {
      Object newKey = null;
      try {
        if (_dataSet._primaryKey.length > 1) {
          // A composite key in the Created state leaves newKey null, so the cached composite key
          // is not updated here.
          if (_state != DataRowState.Created) {
            KeyComposite newKeyState = (KeyComposite) _keyCurrentComposite.clone();
            newKeyState.setValue(column.keyIndex(), value);
            newKey = newKeyState;
          }
        } else {
          if (value == null) {
            throwNullKeyException();
          }
          newKey = value;
        }
        if (_state != DataRowState.Created) {
          _dataSet.setRowKey(newKey, this);
        }
        // The row takes the new key only once the DataSet has accepted it.
        if (_dataSet._primaryKey.length == 1) {
          _keyCurrentSimple = newKey;
        } else if (newKey != null) {
          _keyCurrentComposite = (KeyComposite) newKey;
        }
      } catch (Exception ex) {
        throw new CxException(ex, "Unable to create new complex key");
      }
    }

    setInternal(column.getIndex(), value);
  }

  private void setInternal(int index, Object value) {
    // The first edit copies all originals into a current array and, except for Created and New
    // rows, marks the row Modified. For example, setting column 2 on an Original row creates the
    // copy, sets flag 2 and changes the state to Modified; later edits reuse the same arrays.
    if (_valuesCurrent == null) {
      _valuesCurrent = new Object[_valuesOriginal.length];
      _valuesChangedFlags = new boolean[_valuesOriginal.length];
      System.arraycopy(_valuesOriginal, 0, _valuesCurrent, 0, _valuesOriginal.length);
      if (_state != DataRowState.Created && _state != DataRowState.New) {
        _state = DataRowState.Modified;
      }
    }
    _valuesCurrent[index] = value;
    _valuesChangedFlags[index] = true;
  }

  /* DataRow service operations */

  public Object getTag() {
    return _tag;
  }

  public void setTag(Object tag) {
    _tag = tag;
  }

  /* Internal DataRow operations */

  public DataSet getDataSet() {
    return _dataSet;
  }

  /**
   * These bypass locking, conversion, state and key handling; putToCurrent needs an edit to have
   * already allocated the current array.
   */
  void putToOriginal(int index, Object value) {
    _valuesOriginal[index] = value;
  }

  void putToCurrent(int index, Object value) {
    _valuesCurrent[index] = value;
  }

  private void checkColumnIndex(int index) {
    if (index < 0 || index >= _valuesOriginal.length) {
      throw new CxException("Column index {0} out of bounds (0..{1})", index, _valuesOriginal.length - 1);
    }
  }

  /**
   * Returns the row's own array, so changes made through it change the row directly.
   */
  protected Object[] getOriginalValuesArray() {
    return _valuesOriginal;
  }

  protected Object[] getCurrentValuesArray() {
    return _valuesCurrent;
  }

  protected boolean[] getValuesChangedFlagsArray() {
    return _valuesChangedFlags;
  }

  protected void applyChanges() {
    if (_valuesCurrent != null) {
      // The current array itself becomes the original; flags are cleared and the key snapshot is
      // taken after the state is reset.
      _valuesOriginal = _valuesCurrent;
    }
    _valuesCurrent = null;
    _valuesChangedFlags = null;
    _state = DataRowState.Original;
    applyKeyToOriginal();
  }

  protected void cancelChanges() {
    // Discarding the current array drops all edits at once, and the cached key returns to the
    // original snapshot.
    _valuesCurrent = null;
    _valuesChangedFlags = null;
    _state = DataRowState.Original;
    revertKeyFromOriginal();
  }

  /* statics */

  public static CxException newColumnNotFound(String columnName) throws CxException {
    return new CxException("Column \"{0}\" not found", columnName);
  }

  @Override
  public String toString() {
    // Reads fields without taking the lock and prefers the composite key when it is set.
    return "DataRow{" + "KeyCurrent=" + (_keyCurrentComposite != null ? _keyCurrentComposite : _keyCurrentSimple) + ", KeyOriginal=" + _keyOriginal + ", State=" + _state + ", ValuesOriginal=" + Arrays.toString(_valuesOriginal) + ", ValuesCurrent=" + Arrays.toString(_valuesCurrent) + '}';
  }
}
