package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;

/**
 * A named zone of the after-logon data: its border as a polygon, the latitudes and longitudes of
 * its vertices in order.
 */
public class ZoneInfo extends NamedItem {

	public double[] Lat;
	public double[] Lon;

	public ZoneInfo() {
		super((UUID) null);
	}

	@Override
	public boolean read(DataReaderLevel data) throws IOException {
		if (super.read(data)) {
			Lat = ArraySerializer.readDouble(data);
			Lon = ArraySerializer.readDouble(data);
			return true;
		}
		return false;
	}

	@Override
	public boolean write(DataWriterLevel data) throws IOException {
		if (super.write(data)) {
			ArraySerializer.write(Lat, data);
			ArraySerializer.write(Lon, data);
			return true;
		}
		return false;
	}

	/**
	 * Whether the point is inside the border (ray casting). A zone without a border, or with fewer
	 * than three vertices, contains nothing.
	 */
	public boolean contains(double lat, double lon) {
		if (Lat == null || Lon == null || Lat.length < 3 || Lat.length != Lon.length) {
			return false;
		}
		boolean inside = false;
		for (int i = 0, j = Lat.length - 1; i < Lat.length; j = i++) {
			if ((Lat[i] > lat) != (Lat[j] > lat)
					&& lon < (Lon[j] - Lon[i]) * (lat - Lat[i]) / (Lat[j] - Lat[i]) + Lon[i]) {
				inside = !inside;
			}
		}
		return inside;
	}

	@Override
	protected String getClassShortName() {
		return "ZoneInfo";
	}

	@Override
	protected void appendPropertiesText(StringBuffer sb) {
		super.appendPropertiesText(sb);
		sb.append(", Vertices=").append(Lat == null ? 0 : Lat.length);
	}
}
