package ru.cylevel.cx.crossplatform.data.communication;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Settings that a login answer carries in its own level. The base holds none; an application's
 * settings extend it.
 */
public class SettingsDataBase implements BinarySerializable, BinaryDeserializable {

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		return true;
	}

	@Override
	public boolean read(DataReaderLevel data) throws IOException {
		return true;
	}
}
