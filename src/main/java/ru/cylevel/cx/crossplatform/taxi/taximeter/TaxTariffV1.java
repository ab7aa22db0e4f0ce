/*
 * Holds a tariff: its minimum sum, waiting parameters, rounding settings, a root condition tree
 * and service markups. read/write store the condition in a nested block before the markups. The
 * cache form stores the markups before the condition and uses the condition's cache methods, so
 * the two formats are not interchangeable. Getters and setters serve ITaxTariff. In this class the
 * zone-cost and first-and-last options are fixed values, and their setters do nothing.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.utils.CxArrays;

public class TaxTariffV1 extends NamedItem implements ITaxTariff {
    public double MinSum;
    public int WaitMin;
    public int WaitMax;
    public int WaitInterval;
    public double WaitCost;
    public int WaitMethod;
    public ITaxCondition RootCondition;
    public Markup[] ServiceMarkups = new Markup[0];

    /**
     * The numbers match TaxCounterV3.CalculationMethods, but these constants are private to this
     * nested class.
     */
    public static class CalculationMethods {
        private final static int Unknown = 0;

        private final static int XOrNull = 1;

        private final static int XOrMax = 2;
        private final static int XMinusMinOrNull = 3;
        //Для активного диапазона (Итог - Минимальное значение счетчика ) либо Максимального – Минимального значения заданного счетчика
        private final static int XMinusMinOrMax = 4;

        private final static int MinOrNull = 6;
        private final static int MinOrMax = 7;
    }

    public int PrecisionType;
    public int RoundMethod;

    /**
     * Shared default-built tariff, returned by GetEmptyInstanse.
     */
    public static final TaxTariffV1 EMPTY_INSTANCE = new TaxTariffV1();

    @Override
    public boolean read(DataReaderLevel l) throws IOException {
        if (super.read(l)) {
            // These reads follow the order of writeCommonProperties, which write uses.
            MinSum = l.readDouble();
            WaitMin = l.readInt();
            WaitMax = l.readInt();
            WaitInterval = l.readInt();
            WaitCost = l.readDouble();
            WaitMethod = l.readInt();
            RoundMethod = l.readInt();
            PrecisionType = l.readInt();
            DataReaderLevel c = l.getReader().get();
            // A null nested reader leaves RootCondition as it was; when present, a fresh condition
            // from newCondition is filled and the nested reader is released.
            if (c != null) {
                RootCondition = newCondition();
                RootCondition.read(c);
                c.release();
            }
            ServiceMarkups = readMarkups(l);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean write(DataWriterLevel l) throws IOException {
        if (super.write(l)) {
            writeCommonProperties(l);
            // The nested writer is opened and released even with no root condition, so the markups
            // always follow one nested block, as read expects.
            DataWriterLevel c = l.getWriter().get();
            if (RootCondition != null) {
                RootCondition.write(c);
            }
            c.release();
            writeMarkups(ServiceMarkups, l);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The root condition of this tariff version, filled by read or readFromCache.
     */
    protected ITaxCondition newCondition() {
        return new TaxConditionV1();
    }

    protected static void writeMarkups(Markup[] markups, DataWriterLevel l) throws IOException {
        // A null or empty array is written as a zero flag; readMarkups turns a null count back
        // into an empty array.
        if (markups == null || markups.length == 0) {
            l.putFlagZero();
        } else {
            l.putInt(markups.length);
            for (int i = 0; i < markups.length; i++) {
                markups[i].write(l);
            }
        }
    }

    protected static Markup[] readMarkups(DataReaderLevel l) throws IOException {
        // A null count gives an empty array, so readMarkups never returns null.
        Integer count = l.readNInt();
        if (count != null) {
            Markup[] result = new Markup[count];
            for (int i = 0; i < count; i++) {
                Markup markup = new Markup();
                markup.read(l);
                result[i] = markup;
            }
            return result;
        } else {
            return new Markup[0];
        }
    }

    /**
     * The field order must match readCommonProperties and read.
     */
    protected void writeCommonProperties(DataWriterLevel l) throws IOException {
        l.putDouble(MinSum);
        l.putInt(WaitMin);
        l.putInt(WaitMax);
        l.putInt(WaitInterval);
        l.putDouble(WaitCost);
        l.putInt(WaitMethod);

        l.putInt(RoundMethod);
        l.putInt(PrecisionType);

    }


    protected void readCommonProperties(DataReaderLevel l) throws IOException {
        MinSum = l.readDouble();
        WaitMin = l.readInt();
        WaitMax = l.readInt();
        WaitInterval = l.readInt();
        WaitCost = l.readDouble();
        WaitMethod = l.readInt();

        RoundMethod = l.readInt();
        PrecisionType = l.readInt();

    }

    @Override
    public void readFromCache(DataReaderLevel l) throws IOException {
        // Uses the base class's plain read, matching writeToCache's super.write. The tariff's own
        // fields then follow in cache order: properties, markups, then the condition.
        if (super.read(l)) {
            readCommonProperties(l);
            ServiceMarkups = readMarkups(l);
            DataReaderLevel c = l.getReader().get();
            if (c != null) {
                RootCondition = newCondition();
                RootCondition.readFromCache(c);
                c.release();
            }
        }
    }

    @Override
    public void writeToCache(DataWriterLevel l) throws IOException {
        // Nothing of this tariff is written when the base write returns false.
        if (super.write(l)) {
            writeCommonProperties(l);
            writeMarkups(ServiceMarkups, l);
            DataWriterLevel c = l.getWriter().get();
            if (RootCondition != null) {
                RootCondition.writeToCache(c);
            }
            c.release();
        }
    }

    /**
     * MinSum is shown only when positive. RootCondition must be set, because its text is appended
     * unconditionally, indented from level 0.
     */
    public String GetInfo() {
        return Name + (MinSum > 0 ? " мин. стоимость: " + TaxCounterV1.FORMAT_COST.format(MinSum) : "")
                + "\n" + RootCondition.GetInfo(0);
    }

    public String getShortInfo() {
        return Name + (MinSum > 0 ? " мин. стоимость: " + TaxCounterV1.FORMAT_COST.format(MinSum) : "")
                + "\n" + RootCondition.getShortInfo(0);
    }

    protected String getClassShortName() {
        return "TaxCounter";
    }

    protected void appendPropertiesText(StringBuffer sb) {
        // Appends after the base properties, in field order except for the markups, which come
        // last.
        super.appendPropertiesText(sb);
        sb.append(", MinSum=").append(MinSum);
        sb.append(", WaitMin=").append(WaitMin);
        sb.append(", WaitMax=").append(WaitMax);
        sb.append(", WaitInterval=").append(WaitInterval);
        sb.append(", WaitCost=").append(WaitCost);
        sb.append(", WaitMethod=").append(WaitMethod);
        sb.append(", RootCondition=").append(RootCondition);
        sb.append(", RoundMethod=").append(RoundMethod);
        sb.append(", PrecisionType=").append(PrecisionType);

        sb.append(", ServiceMarkups=").append(CxArrays.toString(ServiceMarkups));
    }

    public String GetName() {
        return Name;
    }

    public double GetMinSum() {
        return MinSum;
    }

    public void SetMinSum(double MinSum) {
        this.MinSum = MinSum;
    }

    public int GetWaitMin() {
        return WaitMin;
    }

    public void SetWaitMin(int WaitMin) {
        this.WaitMin = WaitMin;
    }

    public int GetWaitMax() {
        return WaitMax;
    }

    public void SetWaitMax(int WaitMax) {
        this.WaitMax = WaitMax;
    }

    public int GetWaitInterval() {
        return WaitInterval;
    }

    public void SetWaitInterval(int WaitInterval) {
        this.WaitInterval = WaitInterval;
    }

    public double GetWaitCost() {
        return WaitCost;
    }

    public void SetWaitCost(double WaitCost) {
        this.WaitCost = WaitCost;
    }

    public int GetWaitMethod() {
        return WaitMethod;
    }

    public void SetWaitMethod(int WaitMethod) {
        this.WaitMethod = WaitMethod;
    }

    /**
     * This version has no first-and-last option: the getter always returns false and the setter
     * ignores its argument.
     */
    public boolean GetOnlyFirstAndLast() {
        return false;
    }

    public void SetOnlyFirstAndLast(boolean on) {
    }

    public ITaxCondition GetRootCondition() {
        return RootCondition;
    }

    public void SetRootCondition(ITaxCondition rootCondition) {
        RootCondition = rootCondition;
    }

    public int GetRoundMethod() {
        return RoundMethod;
    }

    public void SetRoundMethod(int roundMethod) {
        this.RoundMethod = roundMethod;
    }

    public boolean getReadParamOnlyFistAndLast() {
        return false;
    }

    public int GetPrecisionType() {
        return PrecisionType;
    }

    public void setPrecisionType(int precisionValue) {
        this.PrecisionType = precisionValue;
    }

    public Markup[] GetServiceMarkups() {
        return ServiceMarkups;
    }

    public void SetServiceMarkups(Markup[] serviceMarkups) {
        ServiceMarkups = serviceMarkups;
    }

    /**
     * Zone costs are not supported here: the getters return 0 and null, and the setters do
     * nothing.
     */
    public int GetUseZoneCost() {
        return 0;
    }

    public void SetUseZoneCost(int use) {
    }

    public ZoneCostTable GetZonesCostInfo() {
        return null;
    }

    public void SetZonesCostInfo(ZoneCostTable table) {
    }

    /**
     * Returns the shared EMPTY_INSTANCE, not a new object.
     */
    public ITaxTariff GetEmptyInstanse() {
        return EMPTY_INSTANCE;
    }

}
