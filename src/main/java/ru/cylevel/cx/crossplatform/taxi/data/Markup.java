/*
 * Describes a price markup as a named item with a type, a value, an access level and a flag
 * telling whether it counts toward the base cost. That flag has no field of its own on the wire;
 * it is folded into the type by adding 100. read and write each run the base item first and stop
 * with false if that does.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class Markup extends NamedItem {

    /**
     * One of the Types codes; kept below 100, since 100 and above on the wire mean the flag below
     * is false.
     */
    public int Type;
    public double Value;
    public int Accessibility;
    /**
     * Defaults to true, matching a type sent without the 100 offset.
     */
    public boolean UseInBaseCost = true;

    /**
     * Values for Type; Percent makes isPercentage true.
     */
    public static class Types {

        public static final int Unknown = 0;
        public static final int Sum = 1;
        public static final int Percent = 2;
    }

    /**
     * Values for Accessibility; code 4 has no constant here.
     */
    public static class Access {

        public static final int Unknown = 0;
        public static final int All = 1;
        public static final int Operator = 2;
        public static final int Terminal = 3;
        public static final int Tariff = 5;
    }

    public Markup() {
    }

    public Markup(UUID objectId) {
        super(objectId);
    }

    public boolean isPercentage() {
        return Type == Types.Percent;
    }

    @Override
    public boolean read(DataReaderLevel data) throws IOException {
        if (super.read(data)) {
            Type = data.readInt();
            // A wire value of 100 or more carries the flag: e.g. 102 gives Type 2 (Percent) and
            // UseInBaseCost false, while 2 gives Type 2 and true.
            if (Type >= 100) {
                UseInBaseCost = false;
                Type -= 100;
            } else {
                UseInBaseCost = true;
            }
            Value = data.readDouble();
            Accessibility = data.readInt();
            return true;
        }

        return false;
    }

    @Override
    public boolean write(DataWriterLevel data) throws IOException {

        if (super.write(data)) {
            // Adds the 100 offset back so read restores the flag; a Type already 100 or more would
            // not survive the round trip unchanged.
            if (!UseInBaseCost) {
                data.putInt(Type + 100);
            } else {
                data.putInt(Type);
            }
            data.putDouble(Value);
            data.putInt(Accessibility);
            return true;
        }

        return false;
    }

    @Override
    protected void appendPropertiesText(StringBuffer strBuffer) {
        super.appendPropertiesText(strBuffer);

        strBuffer.append(", Type=").append(Type);
        strBuffer.append(", Value=").append(Value);
        strBuffer.append(", Accessibility=").append(Accessibility);
    }

    @Override
    protected String getClassShortName() {
        return "Markup";
    }
}
