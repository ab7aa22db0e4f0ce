package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Counter of a condition (version 2 and later): a value in kilometres or minutes and its sum.
 * distance and minutes are those of the whole trip; the counter's ranges are checked against
 * them.
 */
public interface ITaxCounter extends BinarySerializable, BinaryDeserializable {

	boolean GetIsTime();

	// liveValue - значение, набранное с последней активации условия
	void SetCurrentStepValue(double liveValue, double distance, int minutes);

	void updateSum(double distance, int minutes);

	double getSum();

	// Фиксирует набранное значение перед деактивацией условия
	void FixCounter();

	void Reset();

	String GetInfo();

	String getShortInfo();

	void readFromCache(DataReaderLevel l) throws IOException;

	void writeToCache(DataWriterLevel l) throws IOException;
}
