package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;
import java.util.Date;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.CxDate;
import ru.cylevel.cx.crossplatform.utils.InternalClock;

/**
 * Prices waiting time. The minutes from StartTime to a given moment are clamped by CountMethod
 * against Min and Max, where Max 0 means no upper bound. The result is divided by Step and
 * multiplied by Cost. Value and WaitMin keep the last computed result. Stop does not compute a new
 * one, so once stopped, GetValue reports whatever the last timed call stored.
 */
public class WaitingCounter {
    /**
     * Count method codes chosen by CountMethod; any code not handled in GetValue leaves the result
     * at 0.
     */
    public static final int CM_MinOrMax = 7;
    public static final int CM_MinOrNull = 6;
    public static final int CM_XMinusMinOrMax = 4;
    public static final int CM_XMinusMinOrNull = 3;
    public static final int CM_XOrMax = 2;
    public static final int CM_XOrNull = 1;
    public static final int RoundType_DOWN = 1;
    public static final int RoundType_MATH = 0;
    public static final int RoundType_UP = 2;
    private double WaitMin;
    private int Min;
    private int Max;
    private int Step;
    private double Cost;
    private int CountMethod;
    private boolean IsStarted;
    private double Value;
    private Date StopTime;
    private Date StartTime;
    
    public WaitingCounter(int AMin, int AMax, int AStep, double ACost, int ACountMethod) {
        Min = AMin;
        Max = AMax;
        Step = AStep;
        Cost = ACost;
        CountMethod = ACountMethod;
        IsStarted = false;
        Value = 0;
        // A Step below 1 is forced to 1, so the division in GetValue never divides by zero or
        // flips the sign.
        if (AStep <= 0) {
                Step = 1;
        }
        StopTime = null;
        StartTime = null;
    }
    
    public void SetStartTime(Date ADateTime) {
        StartTime = ADateTime;
    }
    
    public void Start() {
        IsStarted = true;
        // A start time already set through SetStartTime or readFromCache is kept.
        if (StartTime == null) {
                StartTime = InternalClock.now();
        }
    }
    
    public void Stop() {
        StopTime = InternalClock.now();
        IsStarted = false;
    }

    public double GetValue() {
        if (Cost <= 0) {
            // нет цены на ожидание
            return 0; 
        }

        if (IsStarted) {
            // A recorded StopTime caps the measured interval even while IsStarted is true.
            if (StopTime == null) {
                return this.GetValue(InternalClock.now());
            } else {
                return this.GetValue(StopTime);
            }
        } else {
            return this.GetLastValue();
        }
    }
    
    public boolean isStarted() {
        return IsStarted;
    }

    public double GetValue(Date ADateTime) {
        double Result;
        double MinuteCount;
        
        Result = 0;
        if (StartTime == null) {
            return Result;
        }

        MinuteCount = CxDate.getDiffMinutes(StartTime, ADateTime);
        // A moment before StartTime resets the cache to zero instead of charging negative minutes.
        if (MinuteCount < 0) {
            WaitMin = 0;
            Value = 0;
            return 0;
        }

        WaitMin = MinuteCount;
        // Example with Min 5, Max 20, Step 1, Cost 10. At 25 minutes, XOrNull and XMinusMinOrNull
        // give 0, XOrMax and MinOrMax give 200, MinOrNull gives 0, and XMinusMinOrMax gives 150.
        // At 3 minutes, both MinOr methods charge 5 minutes, which is 50.
        switch (CountMethod) {
        
            case CM_XOrNull:
                if (MinuteCount < Min) {
                    Result = 0;
                } else if ((MinuteCount > Max) && (Max != 0)) {
                    Result = 0;
                } else {
                    Result = MinuteCount;
                }
                break;
            case CM_XOrMax:
                if (MinuteCount < Min) {
                    Result = 0;
                } else {
                    if (MinuteCount > Max && Max != 0) {
                        Result = Max;
                    } else {
                        Result = MinuteCount;
                    }
                }
                break;
            case CM_XMinusMinOrNull:
                if (MinuteCount < Min) {
                    Result = 0;
                } else if ((MinuteCount > Max) && (Max != 0)) {
                    Result = 0;
                } else {
                    Result = MinuteCount - Min;
                }
                break;
            case CM_XMinusMinOrMax:
                if (MinuteCount < Min) {
                    Result = 0;
                } else if ((MinuteCount > Max) && (Max != 0)) {
                    Result = Max - Min;
                } else {
                    Result = MinuteCount - Min;
                }
                break;
            case CM_MinOrNull:
                if (MinuteCount < Min) {
                    Result = Min;
                } else if ((MinuteCount > Max) && (Max != 0)) {
                    Result = 0;
                } else {
                    Result = MinuteCount;
                }
                break;
            case CM_MinOrMax:
                if (MinuteCount < Min) {
                    Result = Min;
                } else if ((MinuteCount > Max) && (Max != 0)) {
                    Result = Max;
                } else {
                    Result = MinuteCount;
                }
                break;
        }
    
        // Computed in double with no rounding to whole steps: Result 7, Step 2 and Cost 10 give
        // 35.
        Value = Result / Step * Cost;
        return Value;
    }	

    public double GetLastValue() {
        return Value;
    }
    
    /**
     * Built from the cached WaitMin and Value, so it reflects the last GetValue call.
     */
    public String GetInfo() {
        String Result = "Ожидание ";
        Result += TaxCounterV1.getTimeFromMinutes(WaitMin);
        Result += " сумма " + TaxCounterV1.FORMAT_COST.format(Value);
        return Result;
    }

    /**
     * Only runtime state is cached; Min, Max, Step, Cost and CountMethod come from the
     * constructor, and readFromCache must read in this order.
     */
    public void writeToCache(DataWriterLevel out) throws IOException
    {
        out.putBool(IsStarted);
        out.putDateTime(StartTime);	
        out.putDateTime(StopTime);	
        out.putDouble(WaitMin);
        out.putDouble(Value);
    }
    
    public void readFromCache(DataReaderLevel in) throws IOException
    {
        IsStarted = in.readBool();
        StartTime = in.readDateTime();
        StopTime = in.readDateTime();
        WaitMin = in.readDouble();
        Value = in.readDouble();
    }
}
