/*
 * Adds a separate "going" phase to the second-generation meter, tracked apart from the started
 * trip. The phase has its own start and stop times and kilometre marks, where null and -1 mean not
 * set. Each input setter (distance, speed, area, zone) stores its value and then re-runs the
 * tariff root condition's CheckCondition. That check runs only while the meter is started, or
 * while going when the root condition reports HasGoingCondition. getCost adds the wait counter,
 * zone cost and condition cost, applies markups and then the discount, and finally raises the sum
 * to the tariff minimum and rounds it. write appends the five going fields after the inherited
 * state, and read must consume the same layout field by field.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.InternalClock;
import ru.cylevel.cx.crossplatform.utils.InternalLog;
import ru.cylevel.cx.crossplatform.utils.VectorSerializer;

public class TaximeterV3 extends TaximeterV2 {
	public static final int OFFLINE_DATA_VERSION = 3;
	/**
	 * True between goingStart and goingStop; goingStart clears IsStarted, so the two flags are not
	 * meant to be set together.
	 */
	protected boolean IsGoing;
	protected Date StartGoingTime;
	protected Date StopGoingTime;
	/**
	 * Distance marks at the start and stop of going; -1 means unset, which GetGoingKm reads as
	 * zero distance or as still running.
	 */
	protected double StartGoingKm;
	protected double StopGoingKm;

	public TaximeterV3(DataReaderLevel in) throws IOException {
		super(true, in);
		// The discount is cleared after the stream is read, so a freshly loaded meter starts
		// without one.
		discount = null;
	}

	public TaximeterV3(ITaxTariff CurrNewTariff) {
		super(CurrNewTariff);
		IsGoing = false;
		StartGoingKm = -1;
		StopGoingKm = -1;
		StartGoingTime = null;
		StopGoingTime = null;
		discount = null;
	}

	@Override
	public void setCurrDistance(double currDistance) {
		// DistanceKm is stored first in both branches because GetDistanceKm and GetGoingKm are
		// derived from it.
		DistanceKm = currDistance;
		if (!IsGoing) {
			InternalLog.log("TAXIMETR: Текущее растояние выполнения " + currDistance);
			Tariff.GetRootCondition().SetCurrDistance(DistanceKm, GetDistanceKm(),	GetRunTimeMinuts());
			
			if (IsStarted) {
				Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
			}
		} else {
			InternalLog.log("TAXIMETR: Текущее растояние подачи " + currDistance);
			// While going, the condition is fed going kilometres and minutes instead of trip
			// totals.
			Tariff.GetRootCondition().SetCurrDistance(DistanceKm, GetGoingKm(),	GetGoingTimeMinuts());
			
			if (Tariff.GetRootCondition().HasGoingCondition() ) {
				Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
			}
		}
	}
	
	/**
	 * Counts minutes from going start to the recorded stop, or to the current clock while not
	 * stopped; returns 0 before going ever started, and the int cast drops any fraction.
	 */
	public int GetGoingTimeMinuts(){
		int minuts = 0;
		if (StartGoingTime == null) {
			return 0;
		}
		
		if (StopGoingTime == null) {
			Date currDate = InternalClock.now();
			minuts = (int) CxDate.getDiffMinutes(StartGoingTime, currDate);
		} else {
			minuts = (int)CxDate.getDiffMinutes(StartGoingTime, StopGoingTime);
		}
		
		return minuts;
	}
		
	/**
	 * Example: StartGoingKm 2.5 and DistanceKm 4.0 while going gives 1.5; after goingStop sets
	 * StopGoingKm to 4.0, the result stays 1.5 however far the car moves.
	 */
	public double GetGoingKm() {
		double Km;

		if (StartGoingKm < 0) {
			return 0;
		}

		if (StopGoingKm < 0) {
			Km = DistanceKm - StartGoingKm;
		} else {
			Km = StopGoingKm - StartGoingKm;
		}

		return Km;
	}
	
	@Override
	public void setCurrSpeed(int currSpeed) {	
		// Acts only on a change of speed, so repeated identical readings neither log nor re-run
		// the condition check.
		if(LastSpeed != currSpeed){
			InternalLog.log("TAXIMETR: Текущая скорость " + currSpeed + " IsGoing = " + IsGoing + " IsStarted = " + IsStarted);
			LastSpeed = currSpeed;
			if(IsStarted || (IsGoing && Tariff.GetRootCondition().HasGoingCondition())){
				Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
			}
		}			
	}	

	@Override
	public void setCurrArea(long currAreaID) {		
		InternalLog.log("TAXIMETR: Текущий режим "  + currAreaID + " IsGoing = " + IsGoing + " IsStarted = " + IsStarted);
		// A log entry is made only while started or going and only on a real change; a previous
		// area id of 0 is logged with a null origin. LastAreaID is updated even when idle, so the
		// first change after start is compared against the latest known area.
		if((IsStarted || IsGoing) && LastAreaID != currAreaID){		
			String fromArea = (LastAreaID == 0) ? null : GetAreaName(LastAreaID);
			String toArea = GetAreaName(currAreaID);
			AreaLogItem item = new AreaLogItem(fromArea, toArea, InternalClock.now());
			AreaLog.add(item);			
		}
		LastAreaID = currAreaID;
		
		if(IsStarted || (IsGoing && Tariff.GetRootCondition().HasGoingCondition())){
			Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
		}
	}



	@Override
	public void start() {
		super.start();		
		IsGoing = false;
	}

	@Override
	public void stop() {
		InternalLog.log("TAXIMETR: Стоп выполнения");
		// StopHere runs only if the trip was running, once the counters are brought up to now: the
		// multipliers it sets fix them. getCost runs before IsStarted is cleared, so its condition
		// check still sees the started state.
		if(IsStarted){
			getCost();
			Tariff.GetRootCondition().StopHere(); 
		}	
		// This second getCost runs in every case, including when the trip was never started,
		// before the condition is deactivated.
		getCost();	
		Tariff.GetRootCondition().Activate(null);
		IsStarted = false;
		StopDistanceKm = DistanceKm;
		StopTime = InternalClock.now();		
		// Stops zone notifications; they are registered again in goingStart.
		ZonesManager.getInstance().CurrentZoneID.unregister(onZoneListener);		
	}

	@Override
	public void reset(){
		// Returns the going fields to the same unset markers the tariff constructor uses.
		super.reset();
		IsGoing = false;
		StartGoingKm = -1;
		StopGoingKm = -1;
		StartGoingTime = null;
		StopGoingTime = null;
	}
	
	@Override
	public double getCost() {
		return getCost(false);
	}


	/**
	 * isBaseOnly is passed to CalcMarkups and skips the discount. UseZoneCost 1 skips zone cost, 2
	 * skips condition cost, and any other value adds both. Example: wait 50 plus condition 150
	 * with UseZoneCost 1 gives 200 before markups; with a minimum sum of 250, the rounded 250 is
	 * returned.
	 */
	public double getCost(boolean isBaseOnly) {
		if (IsStarted || (IsGoing && Tariff.GetRootCondition().HasGoingCondition())) {
			Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
		}

		double TaxValue = 0;

		TaxValue = WaitCounter.GetValue();

		if (Tariff.GetUseZoneCost() != 1)
			TaxValue += GetCostByZones(Tariff.GetOnlyFirstAndLast());

		if (Tariff.GetUseZoneCost() != 2)
			TaxValue += Tariff.GetRootCondition().GetCost(GetDistanceKm(), GetRunTimeMinuts());

		//Сначала пересчитываем доплаты а в конце скидку
		TaxValue = CalcMarkups(TaxValue, isBaseOnly);
		
		if (discount != null && !isBaseOnly)
			TaxValue = discount.CalcSumm(TaxValue);
		
		// Below the minimum, the minimum itself is rounded and returned, so markups and discount
		// cannot take the price under it.
		if (TaxValue < Tariff.GetMinSum()) {
			return TaxRounder.GetRoundValue(Tariff.GetMinSum(), Tariff.GetRoundMethod(), Tariff.GetPrecisionType());
		}

		return  TaxRounder.GetRoundValue(TaxValue, Tariff.GetRoundMethod(), Tariff.GetPrecisionType());
	}
	
	@Override
	public double getBaseCost() {
		return getCost(true);
	}


	@Override
	public boolean write(DataWriterLevel out) throws IOException {
		super.write(out);
		// The going fields follow the inherited data in this exact order, and read takes them back
		// in the same order.
		out.putBool(IsGoing);
		out.putDateTime(StartGoingTime);
		out.putDateTime(StopGoingTime);
		out.putDouble(StartGoingKm);
		out.putDouble(StopGoingKm);
		return true;
	}

	@Override
	public boolean read(DataReaderLevel in) throws IOException {
		InternalLog.log("TAXIMETR: Загрузка из кеша");
		
		// The tariff is always replaced by a new TaxTariffV3 before loading, whatever tariff the
		// meter held.
		Tariff = new TaxTariffV3();
		Tariff.readFromCache(in);
		CurrentMarkups = TaxTariffV3.readMarkups(in);		
				
		// The counter is created first so the cached wait state is read into a fresh instance.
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
		
		// The going fields are read last, matching the order they were written in write.
		IsGoing = in.readBool();
		StartGoingTime = in.readDateTime();
		StopGoingTime = in.readDateTime();
		StartGoingKm = in.readDouble();
		StopGoingKm = in.readDouble();

		return true;
	}


	@Override
	public void SetNewZoneID(Long CurrZoneID) {
		InternalLog.log("TAXIMETR: Смена ЗОНЫ на " + CurrZoneID + " CurrentZoneID = " + CurrentZoneID + " IsGoing = " + IsGoing + " IsStarted = " + IsStarted);
		// Null-safe equality check: null to null also counts as no change and returns early.
		if ((CurrentZoneID == null) ? (CurrZoneID == null) : CurrentZoneID.equals(CurrZoneID)) {
			return; // Если зона не изменилась то выходим
		} else {
			CurrentZoneID = CurrZoneID;
		}

		if (IsStarted || (IsGoing && Tariff.GetRootCondition().HasGoingCondition())) {
			// Zone history grows only on a started trip, and null zones are not recorded; while
			// going, only the condition is re-checked.
			if(IsStarted){
				if (ZonesIDList == null) {
					ZonesIDList = new Vector<Long>();
				}
				if (CurrentZoneID != null) {
					ZonesIDList.addElement(CurrentZoneID);
				}
			}
			Tariff.GetRootCondition().CheckCondition(LastAreaID, CurrentZoneID, LastSpeed, IsGoing);
		}
	}

	@Override
	public void goingStart() {
		// Repeat calls are ignored. Going begins at the current distance and clock with the stop
		// markers cleared. The zone is synced from ZonesManager before the listener is registered,
		// so the current zone is applied once.
		if (IsGoing) return;
		
		InternalLog.log("TAXIMETR: Старт подачи");
		
		IsStarted = false;
		IsGoing = true;
		StartGoingKm = DistanceKm;
		StartGoingTime = InternalClock.now();
		StopGoingKm = -1;
		StopGoingTime = null;
		SetNewZoneID(ZonesManager.getInstance().getCurrentZoneID());
		ZonesManager.getInstance().CurrentZoneID.register(onZoneListener);
	}

	@Override
	public void goingStop() {
		if (!IsGoing) return;
		
		InternalLog.log("TAXIMETR: Стоп подачи");
		
		Tariff.GetRootCondition().Activate(null);
		// Both flags are cleared before SetNewZoneID(null), so that call only resets CurrentZoneID
		// and performs no condition check.
		IsStarted = false;
		IsGoing = false;
		StopGoingKm = DistanceKm;
		StopGoingTime = InternalClock.now();
		ZonesManager.getInstance().CurrentZoneID.unregister(onZoneListener);
		SetNewZoneID(null);
	}
}
