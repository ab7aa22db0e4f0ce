/*
 * Holds the result code and error message that open a server answer, written as an INT and then a
 * STRING. Subclasses such as CallbackResponseData put their own fields after these two.
 */
package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * The result code and error message that start a server's answer.
 */
public class RequestResult implements BinarySerializable, BinaryDeserializable {

	public static final int RESULT_OK = 0;

	public int resultCode;
	public String errorMessage;

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		data.putInt(resultCode);
		data.putString(errorMessage);
		return true;
	}

	@Override
	public boolean read(DataReaderLevel data) throws IOException {
		resultCode = data.readInt();
		errorMessage = data.readString();
		return true;
	}

	/**
	 * Only code 0 counts as success; the message is not looked at.
	 */
	public boolean isSuccess() {
		return resultCode == RESULT_OK;
	}
}
