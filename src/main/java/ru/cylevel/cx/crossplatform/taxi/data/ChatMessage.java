/*
 * Represents a chat message as a named item extended with a date, a direction flag and a message
 * type. read and write each run the base item first and stop with false if that does, then handle
 * the three fields in the same order. The direction flag travels as an int, not a boolean, on the
 * wire.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class ChatMessage extends NamedItem {

    /**
     * Field named like java.util.Date; inside this class the bare name refers to the field, so the
     * type is written with the field's declaration only.
     */
    public Date Date;
    public boolean IsIncoming;
    public int MessageType;

    /**
     * Type codes kept in MessageType, with a caption for display.
     */
    public static class Type {

        public static final int Message = 1;
        public static final int Alarm = 2;

        /**
         * Returns a Russian caption for each known code and, for any other code, a bracketed text
         * that includes the number.
         */
        public static String getCaption(int type) {
            switch (type) {
                case Message:
                    return "Сообщение";
                case Alarm:
                    return "Тревога";
                default:
                    return "<Некорректный тип сообщения: " + type + ">";
            }
        }
    }

    public ChatMessage() {
    }

    public ChatMessage(UUID objectId) {
        super(objectId);
    }

    @Override
    public boolean read(DataReaderLevel data) throws IOException {
        if (super.read(data)) {
            Date = data.readDateTime();
            // Read as a nullable int to match putBoolAsInt in write.
            IsIncoming = data.readBoolFromNInt();
            MessageType = data.readInt();
            return true;
        }

        return false;
    }

    @Override
    public boolean write(DataWriterLevel data) throws IOException {
        if (super.write(data)) {
            data.putDateTime(Date);
            data.putBoolAsInt(IsIncoming);
            data.putInt(MessageType);
            return true;
        }

        return false;
    }

    @Override
    protected void appendPropertiesText(StringBuffer strBuffer) {
        // Base text comes first, then the three fields of this class in their wire order.
        super.appendPropertiesText(strBuffer);

        strBuffer.append(", Date=").append(Date);
        strBuffer.append(", IsIncoming=").append(IsIncoming);
        strBuffer.append(", MessageType=").append(MessageType);
    }

    @Override
    protected String getClassShortName() {
        return "ChatMessage";
    }
}
