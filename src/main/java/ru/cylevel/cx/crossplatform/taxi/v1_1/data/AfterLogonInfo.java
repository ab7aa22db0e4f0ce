/*
 * Extends the 1.0 logon state by appending a zone list after all base fields and by reading
 * terminal parameters as the 1.1 type. Both read() and write() run the base format first and the
 * zones last, so the zones must stay after the base fields on both sides.
 */
package ru.cylevel.cx.crossplatform.taxi.v1_1.data;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ZoneInfo;
import ru.cylevel.cx.crossplatform.utils.ArraySerializer;
import ru.cylevel.cx.crossplatform.utils.DataUtils;

public class AfterLogonInfo extends
		ru.cylevel.cx.crossplatform.taxi.v1_0.data.AfterLogonInfo {

	public ZoneInfo[] ZonesInfoList;

	public AfterLogonInfo(int version, DataReaderLevel dataReader)
			throws IOException {
		super(version, dataReader);
	}

	/**
	 * Neither this field nor ZonesInfoList has an initializer; the base constructor calls read(),
	 * which sets them before this class's initializers would run, so adding one would overwrite
	 * the values just read.
	 */
	private TerminalParams _terminalParam;

	public TerminalParams getTerminalParams_1_1() {
		return _terminalParam;
	}

	@Override
	public boolean write(DataWriterLevel dataWriter) throws IOException {
		super.write(dataWriter);

		writeZones(dataWriter);
		return true;
	}

	protected void writeZones(DataWriterLevel dataWriter) throws IOException {
		ArraySerializer.write(ZonesInfoList, dataWriter);
	}

	@Override
	public boolean read(DataReaderLevel dataReader) throws IOException {
		_terminalParam = null;

		super.read(dataReader);

		readZones(dataReader);

		return true;
	}

	protected void readZones(DataReaderLevel dataReader) throws IOException {
		ZonesInfoList = readZonesInfo(dataReader);
	}

	public static ZoneInfo[] readZonesInfo(DataReaderLevel dataReader)
			throws IOException {
		Integer count = dataReader.readNInt();
		ZoneInfo[] items;
		if (count == null) {
			items = null;
		} else {
			int zoneCount = count;
			if (zoneCount < 0) {
				throw new IOException("Invalid item count: " + zoneCount);
			}
			Vector zones = new Vector();
			for (int i = 0; i < zoneCount; i++) {
				ZoneInfo item = new ZoneInfo();
				item.read(dataReader);
				zones.addElement(item);
			}
			items = new ZoneInfo[zones.size()];
			zones.copyInto(items);
		}
		return items;
	}

	@Override
	protected ru.cylevel.cx.crossplatform.taxi.v1_0.data.TerminalParams readTermimalParams(
			DataReaderLevel dataReader) throws IOException {
		// The same object goes back to the base read(), so getTerminalParams_1_0 and
		// getTerminalParams_1_1 both return this instance.
		_terminalParam = new TerminalParams();

		_terminalParam.read(dataReader);

		return _terminalParam;
	}

	/**
	 * Zones with equal keys overwrite each other, so the last one in the list wins; a null list
	 * gives an empty table.
	 */
	public Hashtable getZonesAsHashTable() {
		Hashtable zonesAsHash = new Hashtable();
		if (ZonesInfoList != null)
			for (int i = 0; i < ZonesInfoList.length; i++) {
				ZoneInfo zi = ZonesInfoList[i];
				zonesAsHash.put(DataUtils.getLong(zi.ID), zi);
			}
		return zonesAsHash;
	}

	protected String getPropertiesText() {

		// Only the length is printed, for example ", ZonesInfoList length: 3".
		return super.getPropertiesText()
				+ ", ZonesInfoList"
				+ (ZonesInfoList == null ? "=null" : (" length: " + ZonesInfoList.length));
	}
}
