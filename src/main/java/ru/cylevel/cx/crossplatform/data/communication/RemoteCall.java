package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/**
 * A call of a server method (/RemoteCall): its ID, method name and parameters. The answer is a
 * result code (RequestResult.RESULT_OK for success) with a message, the result values and raw
 * data; the call hears it through processResult or processError.
 */
public abstract class RemoteCall implements BinarySerializable {

	private final UUID _id;
	private final String _methodName;
	private final ParamValue[] _params;

	public RemoteCall(UUID id, String methodName, ParamValue... params) {
		_id = id;
		_methodName = methodName;
		_params = params == null ? new ParamValue[0] : params;
	}

	public UUID getID() {
		return _id;
	}

	public String getMethodName() {
		return _methodName;
	}

	public ParamValue[] getParams() {
		return _params;
	}

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		data.putUUID(_id);
		data.putString(_methodName);
		writeValues(data, _params);
		return true;
	}

	/**
	 * A count, then the values.
	 */
	public static void writeValues(DataWriterLevel data, ParamValue[] values) throws IOException {
		data.putInt(values == null ? 0 : values.length);
		for (int i = 0; values != null && i < values.length; i++)
			values[i].write(data);
	}

	/**
	 * The values as writeValues wrote them.
	 */
	public static ParamValue[] readValues(DataReaderLevel data) throws IOException {
		ParamValue[] values = new ParamValue[data.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = new ParamValue();
			values[i].read(data);
		}
		return values;
	}

	/**
	 * The answer to a call, as readResult reads it.
	 */
	public static void writeResult(DataWriterLevel data, int resultCode, String message, ParamValue[] values, byte[] rawData) throws IOException {
		data.putInt(resultCode);
		data.putString(message);
		writeValues(data, values);
		data.putWithSize(rawData);
	}

	/**
	 * Reads the answer to this call and hands it on.
	 */
	public void readResult(DataReaderLevel data) throws IOException {
		int resultCode = data.readInt();
		String message = data.readString();
		ParamValue[] values = readValues(data);
		byte[] rawData = data.readByteArray();
		if (resultCode == RequestResult.RESULT_OK)
			processResult(values, rawData);
		else
			processError(message, false);
	}

	public abstract void processResult(ParamValue[] values, byte[] rawData);

	/**
	 * isConnectionError tells that the server was not reached.
	 */
	public abstract void processError(String message, boolean isConnectionError);

	@Override
	public String toString() {
		return "RemoteCall{Method=" + _methodName + ", ID=" + _id + "}";
	}
}
