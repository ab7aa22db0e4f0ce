/*
 * Writes an order after the NamedItem fields. First come the group and driver IDs, the state code
 * and two date-times, then the addresses in a nested level. Cost, info, notification result,
 * parking, finish time and the discount card data follow. Nullable fields go through the
 * N-variants or null-aware puts, so a null is the NULL code alone. read must take the fields back
 * in exactly the order write puts them. States holds the state codes and tells which ones a driver
 * works on.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.v1_1.data.AddressesInfo;

/**
 * An order of the orders view: its short description (Name), group, driver (null while it is in
 * distribution), state and the time it changed, delivery time, addresses, cost (a fixed one, or
 * the fare once it is fixed), info text, the result of the client's notification, the chosen
 * parking and planned finish, and the discount card.
 */
public class Order extends NamedItem {

    public Long IDGroup;
    public Long IDDriver;
    public int State;
    public Date StateChangeTime;
    public Date DeliveryTime;
    public AddressesInfo Addresses;
    public Double Cost;
    public String Info;
    public Integer NotifyResult;
    public Long IDParking;
    public Date FinishTime;
    public Long IDDiscountCard;
    public String DiscountCardName;
    public Double DiscountPercent;
    public Double DiscountMaxSum;

    public static class States {

        public static final int InDistribution = 2;
        public static final int MovingTo = 3;
        public static final int Waiting = 4;
        public static final int Running = 5;
        public static final int Standby = 6;
        public static final int ClosedPaid = 7;
        public static final int ClosedUnpaid = 8;
        public static final int Refused = 9;
        public static final int Payment = 12;

        /**
         * The states of an order that a driver works on.
         */
        public static boolean isActive(int state) {
            // True for 3 (MovingTo) through 6 (Standby) and for 12 (Payment). Example: Waiting 4
            // passes the range test, while ClosedPaid 7 fails both tests, as do InDistribution 2
            // and Refused 9.
            return (state >= MovingTo && state <= Standby) || state == Payment;
        }
    }

    public Order() {
    }

    public Order(UUID objectId) {
        super(objectId);
    }

    @Override
    public boolean read(DataReaderLevel data) throws IOException {
        if (super.read(data)) {
            IDGroup = data.readNLong();
            IDDriver = data.readNLong();
            State = data.readInt();
            StateChangeTime = data.readDateTime();
            DeliveryTime = data.readDateTime();
            // The addresses sit in their own nested level; write puts the NULL code there when
            // Addresses is null, and a null level here leaves Addresses null.
            DataReaderLevel level = data.getReader().get();
            if (level != null) {
                Addresses = new AddressesInfo();
                Addresses.read(level);
                // The nested level is released once AddressesInfo has read it, before this level
                // reads on with Cost.
                level.release();
            } else {
                Addresses = null;
            }
            Cost = data.readNDouble();
            Info = data.readString();
            NotifyResult = data.readNInt();
            IDParking = data.readNLong();
            FinishTime = data.readDateTime();
            IDDiscountCard = data.readNLong();
            DiscountCardName = data.readString();
            DiscountPercent = data.readNDouble();
            DiscountMaxSum = data.readNDouble();
            return true;
        }

        return false;
    }

    @Override
    public boolean write(DataWriterLevel data) throws IOException {
        if (super.write(data)) {
            data.putNLong(IDGroup);
            data.putNLong(IDDriver);
            data.putInt(State);
            data.putDateTime(StateChangeTime);
            data.putDateTime(DeliveryTime);
            if (Addresses != null) {
                // The addresses go into a nested level. Its release puts them into this level as
                // one LEVEL block (type code, length, bytes), or as the NULL code if nothing was
                // written.
                DataWriterLevel level = data.getWriter().get();
                Addresses.write(level);
                level.release();
            } else {
                data.putFlagNull();
            }
            data.putNDouble(Cost);
            data.putString(Info);
            data.putNInt(NotifyResult);
            data.putNLong(IDParking);
            data.putDateTime(FinishTime);
            data.putNLong(IDDiscountCard);
            data.putString(DiscountCardName);
            data.putNDouble(DiscountPercent);
            data.putNDouble(DiscountMaxSum);
            return true;
        }

        return false;
    }

    @Override
    protected void appendPropertiesText(StringBuffer strBuffer) {
        super.appendPropertiesText(strBuffer);

        // Only the main fields go into this text; dates, addresses, info and discount data are
        // left out.
        strBuffer.append(", IDGroup=").append(IDGroup);
        strBuffer.append(", IDDriver=").append(IDDriver);
        strBuffer.append(", State=").append(State);
        strBuffer.append(", Cost=").append(Cost);
    }

    @Override
    protected String getClassShortName() {
        return "Order";
    }
}
