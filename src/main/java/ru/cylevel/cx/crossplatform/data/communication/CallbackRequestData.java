package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * The body of a callback request (/RequestCB): the views the client has closed since its last
 * request, and extra data for the server (such as a GPS fix).
 */
public class CallbackRequestData implements BinarySerializable, BinaryDeserializable {

	public byte[] extraData;
	public String[] closedViews;

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		data.putWithSize(extraData);
		if (closedViews == null)
			data.putFlagNull();
		else {
			data.putInt(closedViews.length);
			for (int i = 0; i < closedViews.length; i++)
				data.putString(closedViews[i]);
		}
		return true;
	}

	@Override
	public boolean read(DataReaderLevel data) throws IOException {
		extraData = data.readByteArray();
		Integer count = data.readNInt();
		closedViews = count == null ? null : new String[count];
		for (int i = 0; closedViews != null && i < closedViews.length; i++)
			closedViews[i] = data.readString();
		return true;
	}
}
