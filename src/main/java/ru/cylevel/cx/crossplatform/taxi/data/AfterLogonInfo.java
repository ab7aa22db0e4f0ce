/*
 * Extends the after-logon info with zone and parking checksums, a parking list, and version-gated
 * dispatcher and service lists. Zones and parkings each sit in their own nested level, so an
 * absent block can be told apart from an empty one. read and write put fields in the same order:
 * base fields, zones CRC, parkings, parkings CRC, then dispatchers from version 5 and services
 * from version 6. Terminal params read through the overridden hook are kept for getTerminalParams.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public class AfterLogonInfo extends ru.cylevel.cx.crossplatform.taxi.v1_1.data.AfterLogonInfo {

    /**
     * Nullable, so a missing checksum is written and read back as null rather than zero.
     */
    public Integer ZonesInfoCRC;
    public Parking[] Parkings;
    public Integer ParkingsCRC;

    /**
     * Set only by readTermimalParams; read clears it first so no value from an earlier read
     * survives.
     */
    private TerminalParams _terminalParam;

    public AfterLogonInfo(int ver, DataReaderLevel data) throws IOException {
        super(ver, data);
    }

    public TerminalParams getTerminalParams() {
        return _terminalParam;
    }

    @Override
    public boolean write(DataWriterLevel data) throws IOException {
        super.write(data);
        data.putNInt(ZonesInfoCRC);

        // Parkings go in their own nested level to match readParkings, which expects that level.
        DataWriterLevel level = data.getWriter().get();
        ArraySerializer.write(Parkings, level);
        level.release();
        data.putNInt(ParkingsCRC);

        // Before version 5 the dispatchers are not sent and the field is replaced by an empty
        // array; version 6 does the same for services.
        if (Version >= 5) {
            ArraySerializer.write(Dispatchers, data);
        } else {
            Dispatchers = new NamedItem[0];
        }
        if (Version >= 6) {
            ArraySerializer.write(Services, data);
        } else {
            Services = new NamedItem[0];
        }

        return true;
    }

    @Override
    public boolean read(DataReaderLevel data) throws IOException {
        _terminalParam = null;
        super.read(data);

        ZonesInfoCRC = data.readNInt();
        readParkings(data);
        ParkingsCRC = data.readNInt();

        // Below these versions read leaves Dispatchers and Services as they were, unlike write,
        // which sets them to empty arrays.
        if (Version >= 5) {
            Dispatchers = readNamedItems(data);
        }
        if (Version >= 6) {
            Services = readNamedItems(data);
        }

        return true;
    }

    @Override
    protected void readZones(DataReaderLevel data) throws IOException {
        // A null nested level means no zone block and sets ZonesInfoList to null.
        DataReaderLevel level = data.getReader().get();
        if (level != null) {
            super.readZones(level);
            level.release();
        } else {
            ZonesInfoList = null;
        }
    }

    @Override
    protected void writeZones(DataWriterLevel data) throws IOException {
        DataWriterLevel level = data.getWriter().get();
        super.writeZones(level);
        level.release();
    }

    protected void readParkings(DataReaderLevel data) throws IOException {
        // A null count inside the level gives a null array, a count n gives n parkings read in
        // order; with no level at all, Parkings keeps its current value.
        DataReaderLevel level = data.getReader().get();
        if (level != null) {
            Integer arrayLen = level.readNInt();
            if (arrayLen == null) {
                Parkings = null;
            } else {
                Parkings = new Parking[arrayLen];
                for (int lineIndex = 0; lineIndex < Parkings.length; lineIndex++) {
                    Parking item = new Parking();
                    item.read(level);
                    Parkings[lineIndex] = item;
                }
            }

            level.release();
        }
    }

    /**
     * Returns the richer TerminalParams to the base reader and keeps a reference for
     * getTerminalParams.
     */
    @Override
    protected ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams readTermimalParams(DataReaderLevel data)
            throws IOException {
        _terminalParam = new TerminalParams();
        _terminalParam.read(data);
        return _terminalParam;
    }

    @Override
    protected void afterReadArrivalTimes(DataReaderLevel data) throws IOException {
        // This and afterWriteAriivalTimes must stay paired so RunTimes sits at the same place in
        // both directions.
        RunTimes = readNamedItems(data);
    }

    @Override
    protected void afterWriteAriivalTimes(DataWriterLevel data) throws IOException {
        ArraySerializer.write(RunTimes, data);
    }
}
