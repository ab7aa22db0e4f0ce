/*
 * Holds a list of DataItems keyed by a long ID. Subclasses supply the storage through the abstract
 * element methods and the item parsing through readItem. A full load clears the list and reads the
 * items one by one. Server deltas insert, update or delete single items found by the first key
 * value and then notify the delta listeners, while local changes reported through onChange go to
 * the modify listeners. Listener lists are changed under the proxy's lock and walked as copies,
 * and write emits the item count followed by each item's own encoding, which is the layout
 * readData(DataReaderLevel) reads.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.UUID;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.exception.CxException;
import ru.cylevel.cx.crossplatform.exception.CxInvalidArgumentException;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

public abstract class SimpleKeyDataProxy extends DataProxy {
    // region private members
    protected final static int[] DataItemFieldTypes = { CommonTypeCodes.LONG };

    private Vector _listenersOnModify = new Vector(); // модификация данных
    private Vector _listenersOnReceiveDelta = new Vector(); // любые действия с данными полученные от сервера (Insert/Update/Delete)

    // endregion

    // region protected methods

    @Override
    public void readData(DataReaderLevel reader_) throws IOException {
        // The list is cleared before reading and items are added one at a time, so a failure part
        // way leaves the items already read in place. The failing index is logged and the
        // exception is rethrown.
        prepareLoad();
        int recordCount = reader_.readInt();

        DataItem item;
        for (int i = 0; i < recordCount; i++) {
            try {
                item = readItem(reader_, i, false);
            } catch (IOException e) {
                InternalLog.log(e, "IOException while reading DataItem \u0432\u201e\u2013 ", DataUtils.getInt(i));
                throw e;
            } catch (RuntimeException e) {
                InternalLog.log(e, "RuntimeException while reading DataItem \u0432\u201e\u2013 ", DataUtils.getInt(i));
                throw e;
            }
            addElement(item);
        }
    }

    @Override
    public void readData(DataReaderLevel reader, int maxNumberOfRecords) throws IOException {
        prepareLoad();
        DataItem item;

        // No count is read from the stream here: exactly maxNumberOfRecords items are read, so the
        // caller must know how many follow. Only IOException and CxException are logged before
        // being rethrown.
        for (int i = 0; i < maxNumberOfRecords; i++) {
            try {
                item = readItem(reader, i, false);
            } catch (IOException e) {
                InternalLog.log(e, "IOException while reading DataItem \u0432\u201e\u2013 ", DataUtils.getInt(i));
                throw e;
            } catch (CxException e) {
                InternalLog.log(e, "CxException while reading DataItem \u0432\u201e\u2013 ", DataUtils.getInt(i));
                throw e;
            }
            addElement(item);
        }
    }

    private void prepareLoad() {
        removeAllElements();
    }

    public DataItem getDataItemByUUID(UUID id_) {
        if ( id_ == null )
            throw new CxNullArgumentException("id_");
        int size = size();
        // A linear scan that returns the first match. Items whose UUID is null never match, and
        // null is returned when nothing does.
        for (int i = 0; i < size; i++) {
            DataItem item = elementAt(i);
            UUID itemID = item.getUUID();
            if (id_.equals(itemID)) {

                return item;
            }
        }
        return null;
    }

    @Override
    public DataItem getDataItemByID(long id_) {
        int size = size();
        // A linear scan by ID that returns the first match, or null.
        for (int i = 0; i < size; i++) {
            DataItem item = elementAt(i);

            if (item.ID == id_) {
                return item;
            }
        }

        return null;
    }

    public void remove(DataItem item, DataTransaction tran_) {
        // The item must already be in the collection; otherwise the exception is thrown before
        // anything is added to the transaction.
        if (!removeElement(item)) {
            throw new CxInvalidArgumentException("item_", "Element is not located in collection " +
                                                 "ElementInfo:" + item);
        }

        // The removal is recorded in the transaction only after the item has left the local list.
        tran_.addOperation(new DataRemove(this, item));
    }

    @Override
    protected void processDeltaInsert(DeltaRow row, DataReaderLevel reader_) throws IOException {
        // A duplicate ID is rejected before the item payload is read, so that payload stays unread
        // in the reader.
        DataItem dataItem = getDataItemByID(row.keyValues[0]);

        if (dataItem != null) {
            throw new CxInvalidOperationException( "Unable to process insert. Item with ID: " + row.keyValues[0] + " already exists: " + dataItem );
        }

        // The item is parsed with position -1 and the delta flag set, unlike the numbered items of
        // a full load.
        dataItem = readItem(reader_, -1, true);
        addElement(dataItem);

        notifyOnDelta(dataItem, DeltaRow.UPDATE_KIND_INSERT);
    }

    @Override
    protected void processDeltaUpdate(DeltaRow row, DataReaderLevel reader_) throws IOException {
        DataItem dataItem = getDataItemByID(row.keyValues[0]);

        if (dataItem == null) {
            throw new CxInvalidOperationException( "Unable to process update. Item with ID: " + row.keyValues[0] + " does not exist" );
        }

        // An optional new ID comes before the field data: a true flag is followed by the long that
        // replaces the item's ID. The lookup above therefore uses the old key, and processUpdate
        // reads only what follows.
        if ( reader_.readBool() )
            dataItem.ID = reader_.readLong();

        processUpdate(row, reader_, dataItem);
        notifyOnDelta(dataItem, DeltaRow.UPDATE_KIND_UPDATE);
    }

    @Override
    protected void processDeltaDelete(DeltaRow row) {
        int size = size();
        long dataId = row.keyValues[0];
        // Only the first item with the ID is removed, and the method returns at once, so the size
        // captured before the loop is never stale. If no item matches, the delete is ignored
        // without error.
        for (int i = 0; i < size; i++) {
            DataItem dataItem = elementAt(i);

            if (dataItem.ID == dataId) {
                removeElementAt(i);
                notifyOnDelta(dataItem, DeltaRow.UPDATE_KIND_DELETE);
                return;
            }
        }
    }

    // endregion

    // region public methods
    @Override
    public synchronized void addOnReceiveDelta(OnReceiveDeltaListener listener) {
        if (listener == null)
            throw new CxNullArgumentException("listener_");

        _listenersOnReceiveDelta.addElement(listener);
    }

    @Override
    public synchronized boolean removeOnReceiveDelta(OnReceiveDeltaListener listener) {
        if (listener == null)
            throw new CxNullArgumentException("listener_");

        return _listenersOnReceiveDelta.removeElement(listener);
    }

    /**
     * Реагируем на любые действия с данными полученные от сервера (Insert/Update/Delete)
     */
    protected void notifyOnDelta(DataItem item, int eventType) {
        // Event codes are DeltaRow's update kinds. Any other code reaches no listener.
        // A copy, so a listener may remove itself (or another) while the others are called.
        Vector listeners = (Vector) _listenersOnReceiveDelta.clone();

        if (listeners == null || listeners.isEmpty())
            return;

        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            OnReceiveDeltaListener l = (OnReceiveDeltaListener) listeners.elementAt(i);

            switch (eventType) {
                case DeltaRow.UPDATE_KIND_INSERT:
                    l.onDeltaInsert(this, item);
                    break;
                case DeltaRow.UPDATE_KIND_UPDATE:
                    l.onDeltaUpdate(this, item);
                    break;
                case DeltaRow.UPDATE_KIND_DELETE:
                    l.onDeltaDelete(this, item);
                    break;
            }
        }
    }

    /**
     * Регистрируем подписчика addOnModify(OnItemModifyListener listener)
     */
    public synchronized void addOnModify(OnItemModifyListener listener) {
        if (listener == null)
            throw new CxNullArgumentException("listener_");
        _listenersOnModify.addElement(listener);
    }

    /**
     * Удаляем подписчика removeOnModify(OnItemModifyListener listener)
     */
    public synchronized boolean removeOnModify(OnItemModifyListener listener) {
        if (listener == null)
            throw new CxNullArgumentException("listener_");
        return _listenersOnModify.removeElement(listener);
    }

    /**
     * Реагируем на любые действия с данными полученные от сервера (Insert/Update/Delete)
     * или полученные локально от пользователя.
     */
    protected void notifyOnModify(DataItem item, int eventType) {
        // Uses the same codes as notifyOnDelta. It is reached both from server deltas and from
        // local changes through onChange.
        // A copy, so a listener may remove itself (or another) while the others are called.
        Vector listeners = (Vector) _listenersOnModify.clone();

        if (listeners == null || listeners.isEmpty()) {
            return;
        }

        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            OnItemModifyListener l = (OnItemModifyListener) listeners.elementAt(i);

            switch (eventType) {
                case DeltaRow.UPDATE_KIND_INSERT:
                    l.onItemInsert(this, item);
                    break;
                case DeltaRow.UPDATE_KIND_UPDATE:
                    l.onItemUpdate(this, item);
                    break;
                case DeltaRow.UPDATE_KIND_DELETE:
                    l.onItemDelete(this, item);
                    break;
            }
        }
    }

    @Override
    public boolean write(DataWriterLevel writer_) throws IOException {
        int count = size();

        // The count comes first, then each item writes itself, matching readData(DataReaderLevel).
        writer_.putInt(count);

        for (int i = 0; i < count; i++) {
            elementAt(i).write(writer_);
        }
        return true;
    }

    //
    // protected override methods
    //
    @Override
    protected void onChange(DataItem item_, int changeType_) {
        // Local changes reach only the modify listeners; within this class, delta listeners are
        // called from the processDelta methods.
        notifyOnModify(item_, changeType_);
    }

    //
    // public override methods
    //
    @Override
    public int[] getFieldsTypes() {
        // Returns the shared static array holding one LONG type, not a copy. Unless a subclass
        // overrides this, a SimpleDataContract built for this proxy has a single field.
        return DataItemFieldTypes;
    }

    protected abstract void addElement(DataItem item_);

    protected abstract DataItem elementAt(int pos_);

    protected abstract boolean removeElement(Object item_);

    protected abstract void removeElementAt(int position_);

    protected abstract void processUpdate(DeltaRow row, DataReaderLevel reader_, DataItem item)
        throws IOException;

    /**
     * Специальный метод для чтения DataItem из DataReaderLevel
     */
    protected abstract DataItem readItem(DataReaderLevel reader_, int itemNumber_, boolean fromDelta_)
        throws IOException;

    protected static boolean readBoolFromNInt(DataReaderLevel reader_) throws IOException {
        Integer value = reader_.readNInt();

        // A missing value, or any value other than 1, gives false; for example 0, 2 and null all
        // read as false.
        return (value != null) && (value.intValue() == 1);
    }

    protected static boolean readBoolFromInt(DataReaderLevel reader_) throws IOException {
        // The same rule applies to a plain int: only 1 reads as true.
        return reader_.readInt() == 1;
    }

    // endregion
}
