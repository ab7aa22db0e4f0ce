package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;

/**
 * Version 1 counter of a condition: kilometres, or minutes for a time counter, charged at Cost per
 * unit above Min and up to Max (Max 0 means no upper limit). Value is PrevValue, fixed when the
 * condition was left, plus the step value counted since the condition was last activated.
 */
public class TaxCounterV1 extends NamedItem {

	public static final DecimalFormat FORMAT_COST = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("ru", "RU")));
	protected static final DecimalFormat FORMAT_DISTANCE = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("ru", "RU")));

	public boolean IsTime;
	public double Cost;
	public double Min;
	public double Max;

	// Текущее состояние (хранится только в кеше)
	protected double Value;
	protected double PrevValue;
	protected double Sum;

	public TaxCounterV1() {
		super((UUID) null);
	}

	public TaxCounterV1(DataReaderLevel l) throws IOException {
		this();
		read(l);
	}

	public void SetCurrentStepValue(double stepValue) {
		Value = PrevValue + stepValue;
		Sum = GetCount(Value, Min) * Cost;
	}

	public double GetSum() {
		return Sum;
	}

	public void FixCounter() {
		PrevValue = Value;
	}

	public void Reset() {
		Value = 0;
		PrevValue = 0;
		Sum = 0;
	}

	/**
	 * Units to charge: the value above minValue, at most Max - minValue; 0 below minValue.
	 */
	public double GetCount(double curValue, double minValue) {
		if (curValue < minValue) {
			return 0.0;
		} else if (Max > 0 && curValue > Max) {
			return Max - minValue;
		}
		return curValue - minValue;
	}

	public String GetInfo() {
		if (IsTime) {
			return "Счетчик \"" + Name + "\" " + getTimeFromMinutes(Value) + " сумма " + getSumAsStr();
		}
		return "Счетчик \"" + Name + "\" " + formatDistance(Value) + " км. сумма " + getSumAsStr();
	}

	public String getShortInfo() {
		return Name + " " + getSumAsStr();
	}

	protected String getSumAsStr() {
		return FORMAT_COST.format(Sum);
	}

	protected static String formatDistance(double km) {
		return FORMAT_DISTANCE.format(km);
	}

	/**
	 * Minutes as hours, minutes and seconds: 65.5 gives "1:05:30", 5.25 gives "5:15".
	 */
	public static String getTimeFromMinutes(double minutes) {
		long seconds = Math.round(minutes * 60);
		long h = seconds / 3600;
		long m = (seconds / 60) % 60;
		long s = seconds % 60;
		String res = (s < 10 ? ":0" : ":") + s;
		if (h > 0) {
			return h + (m < 10 ? ":0" : ":") + m + res;
		}
		return m + res;
	}

	/**
	 * Wire order: the named item, then IsTime, Cost, Min, Max.
	 */
	@Override
	public boolean read(DataReaderLevel l) throws IOException {
		if (super.read(l)) {
			IsTime = l.readBool();
			Cost = l.readDouble();
			Min = l.readDouble();
			Max = l.readDouble();
			return true;
		}
		return false;
	}

	@Override
	public boolean write(DataWriterLevel l) throws IOException {
		if (super.write(l)) {
			l.putBool(IsTime);
			l.putDouble(Cost);
			l.putDouble(Min);
			l.putDouble(Max);
			return true;
		}
		return false;
	}

	/**
	 * The cache holds what write writes, then the state; readFromCache reads the same order.
	 */
	public void writeToCache(DataWriterLevel l) throws IOException {
		write(l);
		l.putDouble(Value);
		l.putDouble(PrevValue);
		l.putDouble(Sum);
	}

	public void readFromCache(DataReaderLevel l) throws IOException {
		read(l);
		Value = l.readDouble();
		PrevValue = l.readDouble();
		Sum = l.readDouble();
	}

	@Override
	protected String getClassShortName() {
		return "TaxCounter";
	}

	@Override
	protected void appendPropertiesText(StringBuffer sb) {
		super.appendPropertiesText(sb);
		sb.append(", IsTime=").append(IsTime);
		sb.append(", Cost=").append(Cost);
		sb.append(", Min=").append(Min);
		sb.append(", Max=").append(Max);
		sb.append(", Value=").append(Value);
		sb.append(", Sum=").append(Sum);
	}
}
