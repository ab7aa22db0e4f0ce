package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;

/**
 * Tariff of an order: read from the wire with read, kept in the taximeter's cache with
 * writeToCache and readFromCache.
 */
public interface ITaxTariff extends BinarySerializable, BinaryDeserializable {

	void readFromCache(DataReaderLevel l) throws IOException;

	void writeToCache(DataWriterLevel l) throws IOException;

	String GetName();

	String GetInfo();

	String getShortInfo();

	ITaxCondition GetRootCondition();

	double GetMinSum();

	int GetWaitMin();

	int GetWaitMax();

	int GetWaitInterval();

	double GetWaitCost();

	int GetWaitMethod();

	int GetRoundMethod();

	int GetPrecisionType();

	Markup[] GetServiceMarkups();

	boolean GetOnlyFirstAndLast();

	// 1 - только условия, 2 - только стоимость по зонам, иначе - обе
	int GetUseZoneCost();

	ZoneCostTable GetZonesCostInfo();
}
