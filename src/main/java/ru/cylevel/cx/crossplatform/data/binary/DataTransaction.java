package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.communication.DeltaRow;

/**
 * Changes to send to the server together. Each operation is written after its kind: an update
 * (SimpleDataContract) or a removal (DataRemove), as DeltaRow numbers them.
 */
public class DataTransaction implements BinarySerializable {

	private final Vector _operations = new Vector();

	public void addOperation(DataContractBinary operation) {
		_operations.addElement(operation);
	}

	public DataContractBinary[] getOperations() {
		DataContractBinary[] result = new DataContractBinary[_operations.size()];
		_operations.copyInto(result);
		return result;
	}

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		DataContractBinary[] operations = getOperations();
		data.putInt(operations.length);
		for (int i = 0; i < operations.length; i++) {
			data.putInt(operations[i] instanceof DataRemove ? DeltaRow.UPDATE_KIND_DELETE : DeltaRow.UPDATE_KIND_UPDATE);
			operations[i].write(data);
		}
		return true;
	}

	/**
	 * Reads what write wrote (the server side of /ApplyUpdates).
	 */
	public static DataContractBinary[] read(DataReaderLevel data) throws IOException {
		DataContractBinary[] result = new DataContractBinary[data.readInt()];
		for (int i = 0; i < result.length; i++)
			result[i] = data.readInt() == DeltaRow.UPDATE_KIND_DELETE ? new DataRemove(data) : new SimpleDataContract(data);
		return result;
	}
}
