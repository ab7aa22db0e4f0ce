/*
 * Adds a Name to DataItem, put as a STRING value (or the NULL code alone when null) after what
 * DataItem writes; read takes it back from the same place, and getName exposes it for NamedObject.
 */
package ru.cylevel.cx.crossplatform.data.binary;

import java.io.IOException;
import java.util.UUID;

/**
 * A data item with a name, written after the ID.
 */
public class NamedItem extends DataItem implements NamedObject {

	public String Name;

	public NamedItem() {
	}

	public NamedItem(UUID uuid) {
		super(uuid);
	}

	public NamedItem(long id, String name) {
		ID = id;
		Name = name;
	}

	/**
	 * Builds the item straight from a level: the base gets a null UUID, then read fills the fields
	 * and its boolean result is dropped.
	 */
	public NamedItem(DataReaderLevel data) throws IOException {
		super((UUID) null);
		read(data);
	}

	@Override
	public String getName() {
		return Name;
	}

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		if (super.write(data)) {
			data.putString(Name);
			return true;
		}
		return false;
	}

	@Override
	public boolean read(DataReaderLevel data) throws IOException {
		if (super.read(data)) {
			Name = data.readString();
			return true;
		}
		return false;
	}

	@Override
	protected String getClassShortName() {
		return "NamedItem";
	}

	@Override
	protected void appendPropertiesText(StringBuffer strBuffer) {
		super.appendPropertiesText(strBuffer);
		strBuffer.append(", Name=").append(Name);
	}
}
