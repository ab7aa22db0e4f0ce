/*
 * Adds an IsDefault flag to NamedItem. The flag goes as a BOOLEAN value after the Name and is read
 * back from the same place, so write and read must keep this order.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.UUID;

/**
 * A named item that may be the default one of its list.
 */
public class NamedDefaultItem extends NamedItem {

	public boolean IsDefault;

	public NamedDefaultItem(UUID uuid) {
		super(uuid);
	}

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		// The flag is put only when the base write returns true; a false result is passed up
		// without writing it.
		if (super.write(data)) {
			data.putBool(IsDefault);
			return true;
		}
		return false;
	}

	@Override
	public boolean read(DataReaderLevel data) throws IOException {
		if (super.read(data)) {
			IsDefault = data.readBool();
			return true;
		}
		return false;
	}

	@Override
	protected String getClassShortName() {
		return "NamedDefaultItem";
	}

	@Override
	protected void appendPropertiesText(StringBuffer strBuffer) {
		super.appendPropertiesText(strBuffer);
		strBuffer.append(", IsDefault=").append(IsDefault);
	}
}
