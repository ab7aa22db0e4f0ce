/*
 * Extends a named item with order, car and parking-number counts and a group caption, and formats
 * them into a short label. The serialized form is the base item followed by these four fields, in
 * the same order in read() and write().
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

public class ParkingInfo extends NamedItem {

    public ParkingInfo()
    {

    }    
    public Integer OrderCount = null;
    public Integer CarCount = null;
    public Integer ParkingNumber = null;
    public String GroupCaption;

    /**
     * pi must not be null; its name and counts go straight to getInfo.
     */
    public static String getParkingInfoAsString(ParkingInfo pi, boolean addParkingNums) {
        return getInfo(pi.Name, pi.ParkingNumber, pi.CarCount, pi.OrderCount, addParkingNums);

    }

    /**
     * A null name is replaced by a fixed placeholder text. Each non-null number is added with its
     * label only when addNums is true, and the parentheses appear only if some detail is left.
     */
    public static String getInfo(String name, Integer parkingNumber, Integer carCount, Integer orderCount, boolean addNums) {
        StringBuffer sb = new StringBuffer(name == null
                ? "<\u041d\u0435\u0442 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044f>" : name);
        String details = "";
        if ((parkingNumber != null) && addNums) {
            details += "\u2116:" + parkingNumber;
        }
        if ((carCount != null) && addNums) {
            details += " \u041c\u0430\u0448:" + carCount;
        }
        if ((orderCount != null) && addNums) {
            details += " \u0417\u0430\u043a:" + orderCount;
        }
        // For name "P", no parking number, carCount 2 and orderCount 5, details begin with a space
        // before the car label; trim removes it, so the result is "P (" plus the car and order
        // parts plus ")". With addNums false the result is just "P".
        details = details.trim();
        if (details.length() > 0) {
            sb.append(" (");
            sb.append(details);
            sb.append(')');

        }
        return sb.toString();
    }

    public boolean write(DataWriterLevel dwLevel) throws IOException {
        // If the base item reports failure, the extra fields are skipped and false is returned.
        if (super.write(dwLevel)) {
            dwLevel.putNInt(this.OrderCount);
            dwLevel.putNInt(this.CarCount);
            dwLevel.putNInt(this.ParkingNumber);
            dwLevel.putString(this.GroupCaption);

            return true;
        }
        return false;
    }

    public boolean read(DataReaderLevel drLevel) throws IOException {
        if (super.read(drLevel)) {
            this.OrderCount = drLevel.readNInt();
            this.CarCount = drLevel.readNInt();
            this.ParkingNumber = drLevel.readNInt();
            this.GroupCaption = drLevel.readString();

            return true;
        }
        return false;
    }

    protected String getClassShortName() {
        return "ParkingInfo";
    }

    protected void appendPropertiesText(StringBuffer sb) {
        super.appendPropertiesText(sb);
        sb.append(", OrderCount=");
        sb.append(OrderCount);
        sb.append(", CarCount=");
        sb.append(CarCount);
        sb.append(", ParkingNumber=");
        sb.append(ParkingNumber);
        sb.append(", GroupCaption=");
        sb.append(GroupCaption);
    }
}
