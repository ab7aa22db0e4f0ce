/*
 * Holds the active tariff plan and two plan lists. The active plan is written in its own nested
 * level, so a missing plan comes back as null, while both lists use a nullable count followed by
 * the items. The reading constructor fills the object straight from the stream.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public final class TariffsPlanInfo implements BinarySerializable, BinaryDeserializable {

    /**
     * Null when the nested level is absent on read.
     */
    public NamedItem ActivetedPlan;
    public NamedItem[] TariffPlanList;
    public NamedItem[] PurchasedPlanList;

    public TariffsPlanInfo() {
    }

    public TariffsPlanInfo(DataReaderLevel data) throws IOException {
        read(data);
    }

    @Override
    public boolean write(DataWriterLevel data) throws IOException {

        // The nested level is opened and released even with no active plan, so the fields that
        // follow stay aligned for read.
        DataWriterLevel level = data.getWriter().get();
        if (ActivetedPlan != null) {
            ActivetedPlan.write(level);
        }
        level.release();

        ArraySerializer.write(TariffPlanList, data);
        ArraySerializer.write(PurchasedPlanList, data);

        return true;
    }

    @Override
    public boolean read(DataReaderLevel data) throws IOException {
        DataReaderLevel level = data.getReader().get();
        // A present level is read into a new item and then released; an absent one yields null
        // with nothing to release.
        ActivetedPlan = (level != null ? new NamedItem(level) : null);
        if (level != null) {
            level.release();
        }

        TariffPlanList = deserializeNamedItems(data);
        PurchasedPlanList = deserializeNamedItems(data);
        return true;
    }

    /**
     * A null count gives a null array, zero gives an empty one, and n reads n items in a row; e.g.
     * count 2 reads exactly two named items.
     */
    protected NamedItem[] deserializeNamedItems(DataReaderLevel data) throws IOException {
        NamedItem[] items = null;
        Integer size = data.readNInt();
        if (size != null) {
            items = new NamedItem[size];
            for (int i = 0; i < items.length; i++) {
                items[i] = new NamedItem(data);
            }
        }

        return items;
    }
}
