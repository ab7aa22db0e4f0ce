package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Version 2 tariff: the version 1 tariff with a version 2 condition tree and, when the server
 * sends them (readExtraProperties), the zone cost options: OnlyFirstAndLast, UseZoneCost and the
 * cost table between zones.
 */
public class TaxTariffV2 extends TaxTariffV1 {

	public boolean OnlyFirstAndLast;
	public int UseZoneCost;
	public ZoneCostTable ZonesCostInfo;

	private final boolean _readExtraProperties;

	public TaxTariffV2(boolean readExtraProperties) {
		_readExtraProperties = readExtraProperties;
	}

	@Override
	protected ITaxCondition newCondition() {
		return new TaxConditionV2();
	}

	/**
	 * The extra properties follow the version 1 layout on the wire only when the server sends
	 * them; the cache always holds them.
	 */
	@Override
	public boolean read(DataReaderLevel l) throws IOException {
		if (super.read(l)) {
			if (_readExtraProperties) {
				readExtraProperties(l);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean write(DataWriterLevel l) throws IOException {
		if (super.write(l)) {
			if (_readExtraProperties) {
				writeExtraProperties(l);
			}
			return true;
		}
		return false;
	}

	@Override
	public void readFromCache(DataReaderLevel l) throws IOException {
		super.readFromCache(l);
		readExtraProperties(l);
	}

	@Override
	public void writeToCache(DataWriterLevel l) throws IOException {
		super.writeToCache(l);
		writeExtraProperties(l);
	}

	// Таблица стоимости - во вложенном уровне, пустой уровень - нет таблицы
	protected void readExtraProperties(DataReaderLevel l) throws IOException {
		OnlyFirstAndLast = l.readBool();
		UseZoneCost = l.readInt();
		DataReaderLevel c = l.getReader().get();
		if (c != null) {
			ZonesCostInfo = new ZoneCostTable(c);
			c.release();
		} else {
			ZonesCostInfo = null;
		}
	}

	protected void writeExtraProperties(DataWriterLevel l) throws IOException {
		l.putBool(OnlyFirstAndLast);
		l.putInt(UseZoneCost);
		DataWriterLevel c = l.getWriter().get();
		if (ZonesCostInfo != null) {
			ZonesCostInfo.write(c);
		}
		c.release();
	}

	@Override
	protected void appendPropertiesText(StringBuffer sb) {
		super.appendPropertiesText(sb);
		sb.append(", OnlyFirstAndLast=").append(OnlyFirstAndLast);
		sb.append(", UseZoneCost=").append(UseZoneCost);
	}

	@Override
	public boolean GetOnlyFirstAndLast() {
		return OnlyFirstAndLast;
	}

	@Override
	public void SetOnlyFirstAndLast(boolean on) {
		OnlyFirstAndLast = on;
	}

	@Override
	public boolean getReadParamOnlyFistAndLast() {
		return _readExtraProperties;
	}

	@Override
	public int GetUseZoneCost() {
		return UseZoneCost;
	}

	@Override
	public void SetUseZoneCost(int use) {
		UseZoneCost = use;
	}

	@Override
	public ZoneCostTable GetZonesCostInfo() {
		return ZonesCostInfo;
	}

	@Override
	public void SetZonesCostInfo(ZoneCostTable table) {
		ZonesCostInfo = table;
	}
}
