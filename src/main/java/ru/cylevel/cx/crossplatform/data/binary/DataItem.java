package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.UUID;

/**
 * An item of a data proxy: its long ID on the wire, and a client-side UUID that is not written.
 */
public class DataItem implements BinarySerializable, BinaryDeserializable {

	public long ID;
	private UUID _uuid;

	public DataItem() {
		this(UUID.randomUUID());
	}

	public DataItem(UUID uuid) {
		_uuid = uuid;
	}

	public UUID getUUID() {
		return _uuid;
	}

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		data.putLong(ID);
		return true;
	}

	@Override
	public boolean read(DataReaderLevel data) throws IOException {
		ID = data.readLong();
		return true;
	}

	protected String getClassShortName() {
		return "DataItem";
	}

	protected void appendPropertiesText(StringBuffer strBuffer) {
		strBuffer.append("ID=").append(ID);
	}

	@Override
	public String toString() {
		StringBuffer strBuffer = new StringBuffer(getClassShortName()).append('{');
		appendPropertiesText(strBuffer);
		return strBuffer.append('}').toString();
	}
}
