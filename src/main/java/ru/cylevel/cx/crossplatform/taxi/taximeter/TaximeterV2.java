package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.binary.NamedItem;
import ru.cylevel.cx.crossplatform.taxi.data.Markup;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.crossplatform.utils.InternalLog;
import ru.cylevel.cx.crossplatform.utils.VectorSerializer;
import ru.cylevel.cx.utils.PropertyChangedEventListener;

/**
 * Taximeter of a version 2 tariff. The fare is the waiting charge, plus the zone cost of the zones
 * the trip went through (ZonesManager), plus the cost of the condition tree, then the markups,
 * the discount, the minimum sum and the tariff's rounding. DistanceKm is the distance counted
 * since the taximeter was made or reset; the trip's own distance and minutes run from start to
 * stop.
 */
public class TaximeterV2 implements ITaximeter {

	protected ITaxTariff Tariff;
	protected Markup[] CurrentMarkups = new Markup[0];
	protected TaxDiscount discount;
	protected WaitingCounter WaitCounter;

	protected double DistanceKm;
	protected boolean IsStarted;
	protected long LastAreaID;
	protected int LastSpeed;

	// Режимы тарифа (NamedItem) и журнал их смены за поездку
	protected Vector AreaList = new Vector();
	protected Vector<AreaLogItem> AreaLog = new Vector<AreaLogItem>();

	// Зоны, пройденные за поездку, по порядку
	protected Vector<Long> ZonesIDList = new Vector<Long>();
	protected Long CurrentZoneID;

	protected Date StartTime;
	protected Date StopTime;
	protected double StartDistanceKm;
	protected double StopDistanceKm;

	private boolean _isEconomyTable;

	protected final PropertyChangedEventListener<Long> onZoneListener = new PropertyChangedEventListener<Long>() {
		@Override
		public void onPropertyChanged(Long oldValue, Long newValue) {
			SetNewZoneID(newValue);
		}
	};

	public TaximeterV2(ITaxTariff CurrNewTariff) {
		Tariff = CurrNewTariff;
		createWaitCounter();
		fillAreaList();
	}

	/**
	 * Restores a taximeter from the session cache; a trip that was running listens to the zones
	 * again.
	 */
	public TaximeterV2(boolean aIsEconomyTable, DataReaderLevel in) throws IOException {
		_isEconomyTable = aIsEconomyTable;
		read(in);
		if (IsStarted) {
			ZonesManager.getInstance().CurrentZoneID.register(onZoneListener);
		}
	}

	// Тариф, читаемый из кеша
	protected ITaxTariff newTariff() {
		return new TaxTariffV2(_isEconomyTable);
	}

	protected void createWaitCounter() {
		WaitCounter = new WaitingCounter(Tariff.GetWaitMin(), Tariff.GetWaitMax(), Tariff.GetWaitInterval(),
				Tariff.GetWaitCost(), Tariff.GetWaitMethod());
	}

	protected void fillAreaList() {
		AreaList = new Vector();
		Tariff.GetRootCondition().collectAreaList(AreaList);
	}

	/**
	 * The name of an area of the tariff, or null for an unknown one.
	 */
	protected String GetAreaName(long areaID) {
		for (int i = 0; i < AreaList.size(); i++) {
			NamedItem item = (NamedItem) AreaList.elementAt(i);
			if (item.ID == areaID) {
				return item.Name;
			}
		}
		return null;
	}

	public Vector GetAreaList() {
		return AreaList;
	}

	public Vector GetAreaLog() {
		return AreaLog;
	}

	public void SetMarkups(Markup[] markups) {
		CurrentMarkups = markups == null ? new Markup[0] : markups;
	}

	public void SetDiscount(TaxDiscount discount) {
		this.discount = discount;
	}

	/**
	 * The trip's distance: 0 before start, frozen at stop.
	 */
	public double GetDistanceKm() {
		if (StartTime == null) {
			return 0;
		}
		if (!IsStarted && StopTime != null) {
			return StopDistanceKm - StartDistanceKm;
		}
		return DistanceKm - StartDistanceKm;
	}

	/**
	 * The trip's whole minutes: 0 before start, frozen at stop.
	 */
	public int GetRunTimeMinuts() {
		if (StartTime == null) {
			return 0;
		}
		Date end = StopTime == null ? InternalClock.now() : StopTime;
		return (int) CxDate.getDiffMinutes(StartTime, end);
	}

	public void setCurrDistance(double currDistance) {
		DistanceKm = currDistance;
		Tariff.GetRootCondition().SetCurrDistance(DistanceKm, GetDistanceKm(), GetRunTimeMinuts());
		if (IsStarted) {
			Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, false);
		}
	}

	public void setCurrSpeed(int currSpeed) {
		if (LastSpeed != currSpeed) {
			LastSpeed = currSpeed;
			if (IsStarted) {
				Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, false);
			}
		}
	}

	public void setCurrArea(long currAreaID) {
		if (IsStarted && LastAreaID != currAreaID) {
			String fromArea = (LastAreaID == 0) ? null : GetAreaName(LastAreaID);
			AreaLog.add(new AreaLogItem(fromArea, GetAreaName(currAreaID), InternalClock.now()));
		}
		LastAreaID = currAreaID;
		if (IsStarted) {
			Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, false);
		}
	}

	/**
	 * Zones are recorded only while the trip runs; a null zone is not recorded.
	 */
	public void SetNewZoneID(Long CurrZoneID) {
		if ((CurrentZoneID == null) ? (CurrZoneID == null) : CurrentZoneID.equals(CurrZoneID)) {
			return;
		}
		CurrentZoneID = CurrZoneID;
		if (IsStarted) {
			if (ZonesIDList == null) {
				ZonesIDList = new Vector<Long>();
			}
			if (CurrentZoneID != null) {
				ZonesIDList.addElement(CurrentZoneID);
			}
			Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, false);
		}
	}

	/**
	 * The waiting charge runs from waitingStart to waitingStop or to the start of the trip.
	 */
	public void waitingStart() {
		if (!WaitCounter.isStarted()) {
			InternalLog.log("TAXIMETR: Старт ожидания");
			WaitCounter.Start();
		}
	}

	public void waitingStop() {
		if (WaitCounter.isStarted()) {
			InternalLog.log("TAXIMETR: Стоп ожидания");
			// A stopped counter gives the value of its last calculation, so it is calculated now.
			WaitCounter.GetValue();
			WaitCounter.Stop();
		}
	}

	// Подачи в версии 2 нет
	public void goingStart() {
	}

	public void goingStop() {
	}

	/**
	 * Starts the trip where the car is: the root condition counts from the current distance, the
	 * current zone is the first one of the trip, and the conditions are checked at once.
	 */
	public void start() {
		InternalLog.log("TAXIMETR: Старт выполнения");
		waitingStop();
		IsStarted = true;
		StartTime = InternalClock.now();
		StopTime = null;
		StartDistanceKm = DistanceKm;
		StopDistanceKm = DistanceKm;

		ITaxCondition root = Tariff.GetRootCondition();
		root.SetStartDistance(DistanceKm);
		root.SetCurrDistance(DistanceKm, 0, 0);

		ZonesIDList = new Vector<Long>();
		CurrentZoneID = null;
		SetNewZoneID(ZonesManager.getInstance().getCurrentZoneID());
		ZonesManager.getInstance().CurrentZoneID.register(onZoneListener);

		root.CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, false);
	}

	public void stop() {
		InternalLog.log("TAXIMETR: Стоп выполнения");
		if (IsStarted) {
			Tariff.GetRootCondition().StopHere();
		}
		getCost();
		Tariff.GetRootCondition().Activate(null);
		IsStarted = false;
		StopDistanceKm = DistanceKm;
		StopTime = InternalClock.now();
		ZonesManager.getInstance().CurrentZoneID.unregister(onZoneListener);
	}

	/**
	 * Back to the state before the trip and the waiting; the area and speed are kept.
	 */
	public void reset() {
		ZonesManager.getInstance().CurrentZoneID.unregister(onZoneListener);
		Tariff.GetRootCondition().Reset();
		createWaitCounter();
		DistanceKm = 0;
		IsStarted = false;
		ZonesIDList = new Vector<Long>();
		CurrentZoneID = null;
		StartTime = null;
		StopTime = null;
		StartDistanceKm = 0;
		StopDistanceKm = 0;
		AreaLog = new Vector<AreaLogItem>();
	}

	public double getCost() {
		return getCost(false);
	}

	public double getBaseCost() {
		return getCost(true);
	}

	public double getCost(boolean isBaseOnly) {
		if (IsStarted) {
			Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, false);
		}

		double TaxValue = WaitCounter.GetValue();

		if (Tariff.GetUseZoneCost() != 1)
			TaxValue += GetCostByZones(Tariff.GetOnlyFirstAndLast());

		if (Tariff.GetUseZoneCost() != 2)
			TaxValue += Tariff.GetRootCondition().GetCost(GetDistanceKm(), GetRunTimeMinuts());

		TaxValue = CalcMarkups(TaxValue, isBaseOnly);

		if (discount != null && !isBaseOnly)
			TaxValue = discount.CalcSumm(TaxValue);

		if (TaxValue < Tariff.GetMinSum()) {
			TaxValue = Tariff.GetMinSum();
		}
		return TaxRounder.GetRoundValue(TaxValue, Tariff.GetRoundMethod(), Tariff.GetPrecisionType());
	}

	/**
	 * The cost by the zone table: from the first zone to the last one, or the sum over each pair
	 * of zones in turn. A trip in one zone costs that zone's own cell.
	 */
	protected double GetCostByZones(boolean onlyFirstAndLast) {
		ZoneCostTable table = Tariff.GetZonesCostInfo();
		if (table == null || ZonesIDList == null || ZonesIDList.isEmpty()) {
			return 0;
		}
		long first = ZonesIDList.firstElement();
		long last = ZonesIDList.lastElement();
		if (onlyFirstAndLast || ZonesIDList.size() == 1) {
			return table.GetCost(first, last);
		}
		double cost = 0;
		for (int i = 1; i < ZonesIDList.size(); i++) {
			cost += table.GetCost(ZonesIDList.elementAt(i - 1), ZonesIDList.elementAt(i));
		}
		return cost;
	}

	/**
	 * Adds the markups: a percentage of the cost before markups, or a sum. The base cost takes
	 * only the markups that are part of it (UseInBaseCost).
	 */
	protected double CalcMarkups(double value, boolean isBaseOnly) {
		double result = value;
		for (int i = 0; i < CurrentMarkups.length; i++) {
			Markup markup = CurrentMarkups[i];
			if (isBaseOnly && !markup.UseInBaseCost) {
				continue;
			}
			if (markup.isPercentage()) {
				result += value * markup.Value / 100;
			} else {
				result += markup.Value;
			}
		}
		return result;
	}

	/**
	 * Cache order: the tariff, the markups, the waiting counter, the distance and state, the zones,
	 * then the trip's times and distances. TaximeterV3.read reads the same order.
	 */
	public boolean write(DataWriterLevel out) throws IOException {
		Tariff.writeToCache(out);
		TaxTariffV1.writeMarkups(CurrentMarkups, out);
		WaitCounter.writeToCache(out);

		out.putDouble(DistanceKm);
		out.putBool(IsStarted);
		out.putLong(LastAreaID);
		out.putInt(LastSpeed);

		VectorSerializer.writeLong(ZonesIDList, out);
		out.putNLong(CurrentZoneID);
		out.putDateTime(StartTime);
		out.putDateTime(StopTime);
		out.putDouble(StartDistanceKm);
		out.putDouble(StopDistanceKm);
		return true;
	}

	public boolean read(DataReaderLevel in) throws IOException {
		InternalLog.log("TAXIMETR: Загрузка из кеша");

		Tariff = newTariff();
		Tariff.readFromCache(in);
		CurrentMarkups = TaxTariffV1.readMarkups(in);

		createWaitCounter();
		WaitCounter.readFromCache(in);

		DistanceKm = in.readDouble();
		IsStarted = in.readBool();
		LastAreaID = in.readLong();
		LastSpeed = in.readInt();

		fillAreaList();

		ZonesIDList = VectorSerializer.readLong(in);
		CurrentZoneID = in.readNLong();
		StartTime = in.readDateTime();
		StopTime = in.readDateTime();
		StartDistanceKm = in.readDouble();
		StopDistanceKm = in.readDouble();
		return true;
	}
}
