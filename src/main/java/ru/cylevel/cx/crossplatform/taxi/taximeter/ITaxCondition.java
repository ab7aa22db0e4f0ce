package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Node of a tariff's condition tree. The root always matches; at most one child of a node is
 * active, and only the counters of active nodes count.
 */
public interface ITaxCondition extends BinarySerializable, BinaryDeserializable {

	void readFromCache(DataReaderLevel l) throws IOException;

	boolean writeToCache(DataWriterLevel l) throws IOException;

	String GetInfo(int level);

	String getShortInfo(int level);

	String GetName();

	void Reset();

	// currentKm - показание пройденного пути; tripKm и tripMinutes - путь и время поездки
	void SetCurrDistance(double currentKm, double tripKm, int tripMinutes);

	void SetStartDistance(double km);

	void SetIsActivated(boolean value);

	void SetLastActivationTime(Date value);

	boolean GetIsExclusive();

	ITaxCondition GetExclusiveChild();

	boolean CheckCondition(long idArea, Long idZone, int speed, boolean isGoing);

	boolean CheckCondition(long idArea, Long idZone, int speed, boolean onlyCheckExclusive, boolean recalculate, boolean isGoing);

	void Recalculate(int minutes, float km, long idArea, Long idZone, int speed);

	void Activate(ITaxCondition child);

	void Deactivate();

	double GetCost(double tripKm, int tripMinutes);

	void collectAreaList(Vector areas);

	// Поездка завершена в этом условии
	void StopHere();

	boolean HasGoingCondition();
}
