/*
 * Carries one address of an order over the binary level. write puts the text, then latitude and
 * longitude as nullable doubles, and read takes them back in that same order, so the two methods
 * must change together.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * One address of an order (AddressesInfo): its text, then its point when known.
 */
public class AddressInfo implements BinarySerializable, BinaryDeserializable {

	public String Address;
	public Double Lat;
	public Double Lon;

	public boolean write(DataWriterLevel dwLevel) throws IOException {
		dwLevel.putString(Address);
		// The nullable writes let an address with no known point keep Lat and Lon null after a
		// round trip.
		dwLevel.putNDouble(Lat);
		dwLevel.putNDouble(Lon);
		return true;
	}

	public boolean read(DataReaderLevel drLevel) throws IOException {
		Address = drLevel.readString();
		Lat = drLevel.readNDouble();
		Lon = drLevel.readNDouble();
		return true;
	}

	public String toString() {
		return "AddressInfo{Address=" + Address + ", Lat=" + Lat + ", Lon=" + Lon + "}";
	}
}
