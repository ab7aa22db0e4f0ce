/*
 * Extends the v1_1 TerminalParams of the same name with FeaturesIndex. The index is written as an
 * INT after everything the base writes and is read back from the same place.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

public class TerminalParams extends ru.cylevel.cx.crossplatform.taxi.v1_1.data.TerminalParams {

    /**
     * Level of the local settings the server allows (Params.setFeaturesIndex).
     */
    public int FeaturesIndex;

    @Override
    public boolean write(DataWriterLevel data) throws IOException {
        // The base's result is ignored; this write returns true once FeaturesIndex is put.
        super.write(data);
        data.putInt(FeaturesIndex);
        return true;
    }

    @Override
    public boolean read(DataReaderLevel data) throws IOException {
        super.read(data);
        FeaturesIndex = data.readInt();
        return true;
    }

    @Override
    protected String getPropertiesText() {
        return super.getPropertiesText() + "FeaturesIndex=" + FeaturesIndex;
    }
}
