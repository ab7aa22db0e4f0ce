package ru.cylevel.cx.crossplatform.taxi.v1_0.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

/**
 * The terminal's parameters of the after-logon data, in a nested level of their own: in protocol
 * 1.0 what the driver may do in the chat and with the markups of his order, and his message
 * templates. Later versions append theirs after super's.
 */
public class TerminalParams implements BinarySerializable, BinaryDeserializable {

	public boolean CanSendMessages;
	public boolean CanEditMarkups;
	/** Null when there are none. */
	public NamedItem[] ChatTemplates;

	public boolean write(DataWriterLevel dwLevel) throws IOException {
		dwLevel.putBool(CanSendMessages);
		dwLevel.putBool(CanEditMarkups);
		ArraySerializer.write(ChatTemplates, dwLevel);
		return true;
	}

	public boolean read(DataReaderLevel drLevel) throws IOException {
		CanSendMessages = drLevel.readBool();
		CanEditMarkups = drLevel.readBool();
		Integer count = drLevel.readNInt();
		ChatTemplates = count == null ? null : new NamedItem[count];
		for (int i = 0; ChatTemplates != null && i < count; i++)
			ChatTemplates[i] = new NamedItem(drLevel);
		return true;
	}

	public String toString() {
		return "TerminalParams{" + getPropertiesText() + "}";
	}

	protected String getPropertiesText() {
		return "CanSendMessages=" + CanSendMessages + ", CanEditMarkups=" + CanEditMarkups + ", ChatTemplates="
				+ (ChatTemplates == null ? null : ChatTemplates.length) + ", ";
	}
}
