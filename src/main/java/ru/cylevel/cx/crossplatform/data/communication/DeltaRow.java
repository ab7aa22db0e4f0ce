/*
 * Serializes one changed row as a kind byte (insert, update or delete), then the row's key array,
 * then a kind-specific payload for inserts and updates. write picks the kind from three boolean
 * flags and read sets one flag from the kind byte, so both rely on the constants below and on the
 * order kind, key, payload. Both directions reject a null or empty key array.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.exception.CxInvalidOperationException;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.crossplatform.utils.CxArrays;

public class DeltaRow implements BinarySerializable {
	/**
	 * Key of the row; write and read both require it to be non-null and non-empty.
	 */
	public long[] keyValues;
	
	/**
	 * At most one flag is meant to be set; write and getKindAsStr take the first true one in the
	 * order insert, update, delete.
	 */
	public boolean isInsert = false;
	public boolean isUpdate = false;
	public boolean isDelete = false;

	/**
	 * Wire codes for the kind byte; read maps each back to one of the flags above, and any other
	 * code is rejected.
	 */
	public static final int UPDATE_KIND_INSERT = 1; 
	public static final int UPDATE_KIND_UPDATE = 2;
	public static final int UPDATE_KIND_DELETE = 3;
	
    @Override
    public boolean write(DataWriterLevel data) throws IOException {
        // With several flags set, insert wins over update and update over delete; with none set,
        // the call throws instead of returning.
        if (isInsert) {
        	data.putByte(UPDATE_KIND_INSERT);
        	putKey(data);
        	putInsert(data);
        } else
        if (isUpdate) {
        	data.putByte(UPDATE_KIND_UPDATE);
        	putKey(data);
        	putUpdate(data);        	
        } else
        if (isDelete) {
        	data.putByte(UPDATE_KIND_DELETE);
        	putKey(data);
        } else
        	throw new CxInvalidOperationException("DeltaRow.write: update kind is not specified");
        	
        
        return true;
    }
    
    /**
     * Used by read after the keys arrive; write uses putKey's own check instead.
     */
    protected void checkKeyValues() throws CxInvalidOperationException {
        if (keyValues == null)
        	throw new CxInvalidOperationException("DeltaRow.read: Key values are not specified");
        if (keyValues.length == 0)
        	throw new CxInvalidOperationException("DeltaRow.read: Empty key values array");
    }
    
    /**
     * Protected hooks that write the payload after the key; a delete row has no payload.
     */
    protected void putInsert(DataWriterLevel data) throws IOException {
   		throw new UnsupportedOperationException("Not yet implemented");    	
    }

    protected void putUpdate(DataWriterLevel data) throws IOException {
   		throw new UnsupportedOperationException("Not yet implemented");
    }
    
    /**
     * Rejects the key before anything about it is written, but write has already put the kind byte
     * by then.
     */
    private void putKey(DataWriterLevel data) throws CxInvalidOperationException, IOException {
    	if (keyValues == null || keyValues.length == 0)
    		throw new CxInvalidOperationException("Key values are not specified for the " + this);
    	ArraySerializer.write(keyValues, data);    	
    }

    public void read(DataReaderLevel data) throws IOException {
    	// The kind is read first but checked only after the key is read and validated, so a stream
    	// with a bad kind and an empty key reports the key error.
    	byte kind = data.readSByte();
    	keyValues = ArraySerializer.readLong(data);
    	checkKeyValues();
    	
    	switch (kind) {
    	case UPDATE_KIND_INSERT: isInsert = true; break;
    	case UPDATE_KIND_UPDATE: isUpdate = true; break;
    	case UPDATE_KIND_DELETE: isDelete = true; break;
    	default:
    		throw new CxInvalidOperationException("Invalid DeltaRow type: " + kind);
    	}
    }
    
    @Override
    public String toString() {
    	return "DeltaRow{kind=" + getKindAsStr() + ", keyValues=" + CxArrays.toString(keyValues) + "}";
    }
    
    /**
     * Uses the same precedence as write, so toString names the kind write would send; "Unknown"
     * means no flag is set and write would throw.
     */
    protected String getKindAsStr() {
    	if (isInsert)
    		return "Insert";
    	else
    	if (isUpdate)
    		return "Update";
    	else
    	if (isDelete)
    		return "Delete";
    	return "Unknown";
    }
}
