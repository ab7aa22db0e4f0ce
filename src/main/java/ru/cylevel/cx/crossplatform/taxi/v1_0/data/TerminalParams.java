package ru.cylevel.cx.crossplatform.taxi.v1_0.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * The terminal's parameters of the after-logon data, in a nested level of their own. Protocol 1.0
 * holds none of its own; later versions append theirs after super's.
 */
public class TerminalParams implements BinarySerializable, BinaryDeserializable {

	public boolean write(DataWriterLevel dwLevel) throws IOException {
		return true;
	}

	public boolean read(DataReaderLevel drLevel) throws IOException {
		return true;
	}

	public String toString() {
		return "TerminalParams{" + getPropertiesText() + "}";
	}

	protected String getPropertiesText() {
		return "";
	}
}
