/*
 * Writes a markup applied to an order after the DataItem fields. IDMarkup goes as a LONG, then
 * each of the two flags as an INT 1 or 0 through putBoolAsInt, which readBoolFromNInt takes back.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataItem;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * A markup applied to an order: the markup's ID, whether the terminal shows it and whether the
 * driver may remove it.
 */
public class ActiveMarkup extends DataItem {

    public long IDMarkup;
    public boolean ViewOnTerminal;
    public boolean CanDelete;

    public ActiveMarkup() {
    }

    public ActiveMarkup(UUID objectId) {
        super(objectId);
    }

    @Override
    public boolean read(DataReaderLevel data) throws IOException {
        if (super.read(data)) {
            IDMarkup = data.readLong();
            // The flags come as INT values to match putBoolAsInt in write; IDMarkup,
            // ViewOnTerminal and CanDelete must keep the same order in both methods.
            ViewOnTerminal = data.readBoolFromNInt();
            CanDelete = data.readBoolFromNInt();
            return true;
        }

        return false;
    }

    @Override
    public boolean write(DataWriterLevel data) throws IOException {
        // The fields are put only after a successful base write; false is passed up without them.
        if (super.write(data)) {
            data.putLong(IDMarkup);
            data.putBoolAsInt(ViewOnTerminal);
            data.putBoolAsInt(CanDelete);
            return true;
        }

        return false;
    }

    @Override
    protected void appendPropertiesText(StringBuffer strBuffer) {
        super.appendPropertiesText(strBuffer);

        strBuffer.append(", IDMarkup=").append(IDMarkup);
        strBuffer.append(", ViewOnTerminal=").append(ViewOnTerminal);
        strBuffer.append(", CanDelete=").append(CanDelete);
    }

    @Override
    protected String getClassShortName() {
        return "ActiveMarkup";
    }
}
