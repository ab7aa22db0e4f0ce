/*
 * Packages one or more field updates for a data proxy so they can be applied on the client, or
 * written to a stream and read back. The proxy-based constructor builds a single update for one
 * field of one item, keyed by the item's long ID. The reader constructor rebuilds the updates from
 * a stream in the layout that write produces: proxy ID, field types, update count, then for each
 * update its key values and its changed-field flags and values. performClientSide passes each
 * update to updateItem and then reports it to the proxy.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.exception.CxNullArgumentException;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.crossplatform.utils.DataUtils;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

public class SimpleDataContract implements DataContractBinary {
    // region private members
    public static final int[] KEY_VALUES_TYPES = {CommonTypeCodes.LONG};

    private DataProxy _proxy;
    private int[] _fieldTypes;
    private String _dataProxyID;
    private DataContract.UpdateItem[] _updates;

    // endregion
    public SimpleDataContract(DataProxy proxy, DataItem item, int fieldIndex, Object newValue) {
        if (proxy == null)
            throw new CxNullArgumentException("proxy_");
        if (item == null)
            throw new CxNullArgumentException("item_");

        _proxy = proxy;
        _fieldTypes = proxy.getFieldsTypes();
        _dataProxyID = proxy.getID();

        this._updates = new DataContract.UpdateItem[1];
        // Both arrays are sized from the proxy's field types. Only the given field is set and
        // flagged; the rest stay null and false. For three fields and fieldIndex 1, newValues is
        // {null, newValue, null} and isChanged is {false, true, false}. A fieldIndex outside
        // 0..fieldCount-1 throws ArrayIndexOutOfBoundsException.
        int fieldCount = _fieldTypes.length;
        Object[] newValues = new Object[fieldCount];
        boolean[] isChanged = new boolean[fieldCount];
        Object[] keyValues = { DataUtils.getLong(item.ID) };

        newValues[fieldIndex] = newValue;
        isChanged[fieldIndex] = true;

        this._updates[0] = new SimpleUpdateItem(item, keyValues, newValues, isChanged);
    }

    protected void updateItem(SimpleUpdateItem update) {
        // The base version always throws, so performClientSide only completes for subclasses that
        // override this.
        throw new CxInvalidOperationException("Method updateItem is not implemented in class " + this.getClass().getName());
    }

    @Override
    public void performClientSide() {
        if (!_proxy.isActive()) {
            InternalLog.log("SimpleDataContract.performClientSide: DataProxy related with DataContract is not active. ProxyID: ", _dataProxyID);
            return;
        }

        try {
            for (int i = 0; i < this._updates.length; i++) {
                SimpleUpdateItem update = (SimpleUpdateItem)this._updates[i];

                // The item is applied first; onChange then passes it on with the update kind.
                updateItem(update);
                _proxy.onChange(update.getItem(), DeltaRow.UPDATE_KIND_UPDATE);
            }
        } finally {
            // Runs even if an update throws, so the owner is told the proxy changed after a
            // partial application too.
            _proxy.getOwner().dataProxyChanged(_proxy, false);
        }
    }

    public SimpleDataContract(DataReaderLevel reader_) throws IOException {
        if (reader_ == null)
            throw new CxNullArgumentException("level_");

        read(reader_, KEY_VALUES_TYPES);
    }

    @Override
    public boolean write(DataWriterLevel writer_) throws IOException {
        writer_.putString(_dataProxyID);
        // The field types written here let read size and decode the flags and values that follow
        // for each update.
        ArraySerializer.write(_fieldTypes, writer_);

        writer_.putInt(_updates.length);

        for (int i = 0; i < _updates.length; i++) {
            DataContract.UpdateItem item = _updates[i];

            ArraySerializer.write(item.getKeyValues(), KEY_VALUES_TYPES, writer_, false);
            ArraySerializer.writeFlagsAndValues(writer_, _fieldTypes, item.getNewValues(), item.getIsChanged(), false);
        }

        return true;
    }

    public void read(DataReaderLevel reader_, int[] keyValuesTypes) throws IOException {
        _dataProxyID = reader_.readString();
        _fieldTypes = ArraySerializer.readInt(reader_);
        // A negative count is rejected, and zero gives an empty update array.
        int updateCount = reader_.readInt();
        if (updateCount < 0)
            throw new CxInvalidOperationException("Invalid UpdateItem count: " + updateCount);

        Vector updates = new Vector();
        int fieldCount = _fieldTypes.length;
        for (int i = 0; i < updateCount; i++) {
            Object[] keyValues = ArraySerializer.read(reader_, keyValuesTypes);
            Object[] newValues = new Object[fieldCount];
            boolean[] isChanged = new boolean[fieldCount];

            int updatedValuesCount = ArraySerializer.readFlagsAndValues(reader_, _fieldTypes, isChanged, newValues);
            // Every update read must flag at least one field; an update with none aborts the whole
            // read.
            if (updatedValuesCount <= 0)
                throw new CxInvalidOperationException("Invalid UpdateItem: Required at least one modified field");

            // Updates read from a stream carry no DataItem, so getItem returns null for them.
            updates.addElement(new SimpleUpdateItem(null, keyValues, newValues, isChanged));
        }

        _updates = new DataContract.UpdateItem[updates.size()];
        updates.copyInto(_updates);
    }

    @Override
    public String getDataProxyID() {
        return _dataProxyID;
    }

    @Override
    public DataContract.UpdateItem[] getUpdates() {
        return _updates;
    }

    // region private classes

    public class SimpleUpdateItem implements DataContract.UpdateItem {
        private DataItem _item;
        private Object[] _keyValues;
        private Object[] _newValues;
        private boolean[] _isChanged;

        /**
         * Stores the arrays by reference, so the getters return the same arrays that write
         * serializes.
         */
        private SimpleUpdateItem(DataItem item_, Object[] keyValues_, Object[] newValues_, boolean[] isChanged_) {
            this._item = item_;
            this._keyValues = keyValues_;
            this._newValues = newValues_;
            this._isChanged = isChanged_;
        }

        @Override
        public Object[] getKeyValues() {
            return this._keyValues;
        }

        @Override
        public Object[] getNewValues() {
            return this._newValues;
        }

        @Override
        public boolean[] getIsChanged() {
            return this._isChanged;
        }

        public DataItem getItem() {
            return this._item;
        }
    }
    // endregion
}
