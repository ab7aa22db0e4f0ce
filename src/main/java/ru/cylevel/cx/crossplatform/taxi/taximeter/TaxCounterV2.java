package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Version 2 counter: counts in steps of Interval units, rounded by RoundType (TaxRounder), and
 * can be tied to a range of the trip's distance (DistMin < km <= DistMax) and of its minutes
 * (TimeMin <= min <= TimeMax); a zero upper bound means no limit. CondDistance and CondTime join
 * each range to "the minimum is passed": 2 - AND, 3 - OR, other values ignore the range.
 */
public class TaxCounterV2 extends TaxCounterV1 implements ITaxCounter {

	public double DistMin;
	public double DistMax;
	public int CondDistance;
	public int TimeMin;
	public int TimeMax;
	public int CondTime;
	public int Interval;
	public int RoundType;

	// Значение счетчика при первом входе в диапазон расстояния и времени (-1 - еще не входил)
	protected double ValueOnDistance = -1;
	protected double ValueOnTime = -1;

	public TaxCounterV2() {
		super();
	}

	public TaxCounterV2(DataReaderLevel l) throws IOException {
		this();
		read(l);
	}

	public boolean GetIsTime() {
		return IsTime;
	}

	public double getSum() {
		return Sum;
	}

	public void SetCurrentStepValue(double liveValue, double distance, int minutes) {
		Value = PrevValue + liveValue;
		updateSum(distance, minutes);
	}

	/**
	 * With OR, counting starts from the value at which the range was first entered, when that is
	 * below Min. Example: Min 10, OR with DistMin 5, range entered at value 4: at value 7 three
	 * units are charged.
	 */
	public void updateSum(double distance, int minutes) {
		boolean inDistRange = DistMin < distance && (distance <= DistMax || DistMax == 0);
		boolean inTimeRange = TimeMin <= minutes && (minutes <= TimeMax || TimeMax == 0);

		if (inDistRange && ValueOnDistance < 0) {
			ValueOnDistance = Value;
		}
		if (inTimeRange && ValueOnTime < 0) {
			ValueOnTime = Value;
		}

		boolean inRange = GetCount(Value, Min) > 0;
		double startValue = Min;

		// 2 - условие "И", 3 - условие "ИЛИ"
		switch (CondDistance) {
			case 2:
				inRange = inRange && inDistRange;
				break;
			case 3:
				if (ValueOnDistance >= 0 && ValueOnDistance < startValue) {
					startValue = ValueOnDistance;
				}
				inRange = inRange || inDistRange;
				break;
		}
		switch (CondTime) {
			case 2:
				inRange = inRange && inTimeRange;
				break;
			case 3:
				if (ValueOnTime >= 0 && ValueOnTime < startValue) {
					startValue = ValueOnTime;
				}
				inRange = inRange || inTimeRange;
				break;
		}

		if (inRange) {
			double count = GetCount(Value, startValue);
			if (Interval > 1) {
				count = count / Interval;
			}
			Sum = roundCount(count) * Cost;
		} else {
			Sum = 0.0;
		}
	}

	/**
	 * Down and Up round to whole steps; mathematical rounding only when the steps are grouped by
	 * an Interval above 1.
	 */
	protected double roundCount(double count) {
		int whole = (int) count;
		switch (RoundType) {
			case TaxRounder.TRT_Down:
				return whole;
			case TaxRounder.TRT_Up:
				return count - whole > 0 ? whole + 1 : count;
			case TaxRounder.TRT_Mathematics:
				if (Interval > 1) {
					return count - whole >= 0.5 ? whole + 1 : whole;
				}
				return count;
			default:
				return count;
		}
	}

	public void Reset() {
		super.Reset();
		ValueOnDistance = -1;
		ValueOnTime = -1;
	}

	/**
	 * Wire order: the version 1 fields, then Interval, RoundType, the distance range and its
	 * condition, the time range and its condition.
	 */
	@Override
	public boolean read(DataReaderLevel l) throws IOException {
		if (super.read(l)) {
			Interval = l.readInt();
			RoundType = l.readInt();
			DistMin = l.readDouble();
			DistMax = l.readDouble();
			CondDistance = l.readInt();
			TimeMin = l.readInt();
			TimeMax = l.readInt();
			CondTime = l.readInt();
			return true;
		}
		return false;
	}

	@Override
	public boolean write(DataWriterLevel l) throws IOException {
		if (super.write(l)) {
			l.putInt(Interval);
			l.putInt(RoundType);
			l.putDouble(DistMin);
			l.putDouble(DistMax);
			l.putInt(CondDistance);
			l.putInt(TimeMin);
			l.putInt(TimeMax);
			l.putInt(CondTime);
			return true;
		}
		return false;
	}

	public void writeToCache(DataWriterLevel l) throws IOException {
		super.writeToCache(l);
		l.putDouble(ValueOnDistance);
		l.putDouble(ValueOnTime);
	}

	public void readFromCache(DataReaderLevel l) throws IOException {
		super.readFromCache(l);
		ValueOnDistance = l.readDouble();
		ValueOnTime = l.readDouble();
	}

	@Override
	protected String getClassShortName() {
		return "TaxCounterV2";
	}

	@Override
	protected void appendPropertiesText(StringBuffer sb) {
		super.appendPropertiesText(sb);
		sb.append(", Interval=").append(Interval);
		sb.append(", RoundType=").append(RoundType);
		sb.append(", DistMin=").append(DistMin);
		sb.append(", DistMax=").append(DistMax);
		sb.append(", CondDistance=").append(CondDistance);
		sb.append(", TimeMin=").append(TimeMin);
		sb.append(", TimeMax=").append(TimeMax);
		sb.append(", CondTime=").append(CondTime);
	}
}
