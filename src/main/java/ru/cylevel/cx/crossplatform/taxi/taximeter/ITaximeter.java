package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;

/**
 * Taximeter of one order (TaximetrFactory makes it by the offline data version). It is fed the
 * distance, speed, area and zone; write and read keep it in the session cache.
 */
public interface ITaximeter extends BinarySerializable, BinaryDeserializable {

	void setCurrDistance(double currDistance);

	void setCurrSpeed(int currSpeed);

	void setCurrArea(long currAreaID);

	void SetNewZoneID(Long CurrZoneID);

	// Ожидание клиента
	void waitingStart();

	void waitingStop();

	// Подача
	void goingStart();

	void goingStop();

	// Выполнение
	void start();

	void stop();

	void reset();

	double getCost();

	// Стоимость без скидки и без доплат, не входящих в базовую стоимость
	double getBaseCost();

	double GetDistanceKm();

	int GetRunTimeMinuts();

	void SetMarkups(Markup[] markups);

	void SetDiscount(TaxDiscount discount);

	// Режимы (NamedItem) тарифа, из которых выбирает водитель
	Vector GetAreaList();

	// Смены режимов (AreaLogItem)
	Vector GetAreaLog();
}
