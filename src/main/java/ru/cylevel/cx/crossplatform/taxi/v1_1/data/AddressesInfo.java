/*
 * Serializes an optional delivery address and a list of destination addresses. The delivery
 * address sits in its own nested level, which is written even when it is null, and the
 * destinations follow in the outer level.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

public class AddressesInfo implements BinarySerializable, BinaryDeserializable {

	/**
	 * A single shared instance with both fields null.
	 */
	public static final AddressesInfo EMPTY = new AddressesInfo();

	public AddressInfo Delivery;
	public AddressInfo[] Destinations;

	public boolean write(DataWriterLevel dwLevel) throws IOException {
		DataWriterLevel deliveryLevel = dwLevel.getWriter().get();

		if (Delivery != null) {
			Delivery.write(deliveryLevel);
		}

		deliveryLevel.release();

		ArraySerializer.write(Destinations, dwLevel);

		return true;
	}

	public boolean read(DataReaderLevel drLevel) throws IOException {
		DataReaderLevel deliveryLevel = drLevel.getReader().get();

		if (deliveryLevel != null) {
			Delivery = new AddressInfo();
			Delivery.read(deliveryLevel);
			deliveryLevel.release();
		} else {
			Delivery = null;
		}
		// A null count gives a null array, zero an empty array, and a negative count fails with an
		// IOException; each address reads its fields from the outer level in turn.
		Integer count = drLevel.readNInt();
		if (count != null) {
			int itemCount = count.intValue();
			if (itemCount < 0) {
				throw new IOException("Invalid item count: " + itemCount);
			}
			Vector items = new Vector();
			for (int i =0;  i < itemCount; i++)
			{
				AddressInfo item = new AddressInfo();
				item.read(drLevel);
				items.addElement(item);
			}
			Destinations = new AddressInfo[items.size()];
			items.copyInto(Destinations);
		} else {
			Destinations = null;
		}

		return true;
	}

}
