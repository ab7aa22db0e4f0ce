package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Version 3 condition: its counters are TaxCounterV3, and when a trip ends in it (StopHere) its
 * counters charge what they counted since its activation at DistanceMultiplier (distance) or
 * TimeMultiplier (time); AllDistance and AllTime extend the multiplier to the counter's whole
 * value.
 */
public class TaxConditionV3 extends TaxConditionV2 {

	public double DistanceMultiplier = 1;
	public boolean AllDistance;
	public double TimeMultiplier = 1;
	public boolean AllTime;

	public TaxConditionV3() {
		super();
	}

	public TaxConditionV3(TaxConditionV3 owner) {
		super(owner);
	}

	@Override
	protected ITaxCounter newCounter() {
		return new TaxCounterV3();
	}

	@Override
	protected TaxConditionV2 newChild() {
		return new TaxConditionV3(this);
	}

	/**
	 * Only the active branch takes its multipliers.
	 */
	@Override
	public void StopHere() {
		if (!isActivated) {
			return;
		}
		for (int i = 0; i < Counters.length; i++) {
			((TaxCounterV3) Counters[i]).SetMultiplier(DistanceMultiplier, AllDistance, TimeMultiplier, AllTime);
		}
		for (int i = 0; i < Children.length; i++) {
			Children[i].StopHere();
		}
	}

	@Override
	public boolean GetAllTime() {
		return AllTime;
	}

	@Override
	public boolean GetAllDistance() {
		return AllDistance;
	}

	@Override
	public double GetTimeMultiplier() {
		return TimeMultiplier;
	}

	@Override
	public double GetDistanceMultiplier() {
		return DistanceMultiplier;
	}

	// Множители - после общих свойств версии 2, и в общем хранилище, и в кеше
	@Override
	protected void readCommonProperties(DataReaderLevel reader) throws IOException {
		super.readCommonProperties(reader);
		DistanceMultiplier = reader.readDouble();
		AllDistance = reader.readBool();
		TimeMultiplier = reader.readDouble();
		AllTime = reader.readBool();
	}

	@Override
	protected void writeCommonProperties(DataWriterLevel writer) throws IOException {
		super.writeCommonProperties(writer);
		writer.putDouble(DistanceMultiplier);
		writer.putBool(AllDistance);
		writer.putDouble(TimeMultiplier);
		writer.putBool(AllTime);
	}

	@Override
	protected String getClassShortName() {
		return "TaxConditionV3";
	}

	@Override
	protected void appendPropertiesText(StringBuffer into) {
		super.appendPropertiesText(into);
		into.append(", DistanceMultiplier=").append(DistanceMultiplier);
		into.append(", AllDistance=").append(AllDistance);
		into.append(", TimeMultiplier=").append(TimeMultiplier);
		into.append(", AllTime=").append(AllTime);
	}
}
