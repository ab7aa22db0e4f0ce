/*
 * Keeps one distance or time counter, chosen by IsTime, and turns its value into a charge Sum. A
 * multiplier can bill either all of Value or only the part counted after the multiplier arrived.
 * SetCurrentStepValue feeds live values and calls updateSum. updateSum checks the Min/Max,
 * distance and time ranges, turns the value into counts through GetCount, Interval and
 * RoundCounter, then prices them with Cost and Multiplier. SetMultiplier freezes the split,
 * FixCounter snapshots it while not frozen, and Reset clears it; read/write and the cache methods
 * add this class's state after the base class's data.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.utils.InternalLog;

/**
 * Counter that can charge part or all of its value at a multiplier. Value is split into
 * ValueWithoutMulti, counted before the multiplier took effect, and ValueForMulti, counted after
 * it.
 */
public class TaxCounterV3 extends TaxCounterV2 {

    /**
     * Part billed at the multiplier; updateSum counts it from 0, not from the counter's minimum,
     * because it holds only what was counted after the split.
     */
    private double ValueForMulti = 0;
    private double ValueWithoutMulti = 0;
    /**
     * A value of 1 means no multiplier; any other value switches updateSum to the multiplied
     * formulas and GetInfo to showing both parts.
     */
    private double Multiplier = 1;
    /**
     * When true, the whole Value is billed at Multiplier, not only ValueForMulti.
     */
    private boolean MultiplyAll = false;
    /**
     * Set once a multiplier other than 1 arrives. From then on FixCounter and SetCurrentStepValue
     * leave Value and the split unchanged, until Reset.
     */
    private boolean fixedByMultiplier = false;
    /**
     * Selects the GetCount strategy; a code with no case in GetCount, such as Unknown, makes
     * GetCount return the raw value.
     */
    public int CalculationMethod = CalculationMethods.XMinusMinOrMax;

    public TaxCounterV3() {
        super();
    }


    /**
     * Builds an empty counter, then fills the base fields and CalculationMethod through read.
     */
    public TaxCounterV3(DataReaderLevel l) throws IOException {
        super();
        read(l);
    }

    /**
     * Strategy codes for GetCount. There is no constant for 5, so that code falls through to
     * GetCount's default.
     */
    public static class CalculationMethods {
        public final static int Unknown = 0;

        public final static int XOrNull = 1;

        public final static int XOrMax = 2;
        public final static int XMinusMinOrNull = 3;
        //Для активного диапазона (Итог - Минимальное значение счетчика ) либо Максимального – Минимального значения заданного счетчика
        public final static int XMinusMinOrMax = 4;

        public final static int MinOrNull = 6;
        public final static int MinOrMax = 7;

    }

    public boolean read(DataReaderLevel l) throws IOException {
        if (!super.read(l)) {
            return false;
        }
        // CalculationMethod comes after all base fields, the same place write puts it.
        CalculationMethod = l.readInt();

        return true;
    }

    public boolean write(DataWriterLevel l) throws IOException {
        if (!super.write(l)) {
            return false;
        }
        l.putInt(CalculationMethod);

        return true;
    }

    /**
     * These five values must stay in the same order as readFromCache reads them.
     */
    public void writeToCache(DataWriterLevel l) throws IOException {
        super.writeToCache(l);

        // Base cache data comes first, because readFromCache calls super.readFromCache before
        // reading these.
        l.putDouble(ValueForMulti);
        l.putDouble(ValueWithoutMulti);
        l.putDouble(Multiplier);
        l.putBool(MultiplyAll);
        l.putBool(fixedByMultiplier);


    }

    public void readFromCache(DataReaderLevel l) throws IOException {
        super.readFromCache(l);
        ValueForMulti = l.readDouble();
        ValueWithoutMulti = l.readDouble();
        Multiplier = l.readDouble();
        MultiplyAll = l.readBool();
        // Restoring this flag keeps a counter that was frozen by a multiplier frozen after a cache
        // reload.
        fixedByMultiplier = l.readBool();

    }


    /**
     * With a multiplier the text shows the unmultiplied and multiplied parts instead of Value.
     * Time is formatted through getTimeFromMinutes and distance through formatDistance in km.
     */
    public String GetInfo() {
        if (IsTime) {
            if (Multiplier != 1) {
                return "Счетчик \"" + Name + "\" " + getTimeFromMinutes(ValueWithoutMulti) +
                        " завершение в данном условии " + getTimeFromMinutes(ValueForMulti)
                        + " сумма " + getSumAsStr();
            } else {
                return "Счетчик \"" + Name + "\" " + getTimeFromMinutes(Value) +
                        " сумма " + getSumAsStr();
            }
        } else {
            if (Multiplier != 1) {
                return "Счетчик \"" + Name + "\" " + formatDistance(ValueWithoutMulti) + " км. завершение в данном условии " + formatDistance(ValueForMulti) + " км."
                        + " сумма " + getSumAsStr();
            }
            return "Счетчик \"" + Name + "\" " + formatDistance(Value) + " км. сумма " + getSumAsStr();
        }
    }

    public void FixCounter() {
        super.FixCounter();
        // After the base fix, all of Value becomes the unmultiplied part and the multiplied part
        // restarts at 0, unless SetMultiplier has already frozen the split.
        if (!fixedByMultiplier) {
            this.ValueWithoutMulti = Value;
            this.ValueForMulti = 0;
        }
    }

    /**
     * Value is the fixed PrevValue plus the live step: PrevValue 3 and liveValue 1.5 give Value
     * 4.5 and ValueForMulti 1.5. Once frozen, neither changes, but Sum is still recomputed,
     * because the distance and time ranges depend on the new arguments.
     */
    public void SetCurrentStepValue(double liveValue, double distance, int minutes){
        if (!fixedByMultiplier) {
            Value = PrevValue + liveValue;
            ValueForMulti = liveValue;
        }
        updateSum(distance, minutes);
    }

    public void Reset() {
        // Besides the base reset, this zeroes Value, PrevValue and Sum itself. It puts Multiplier
        // back to 1, which turns off multiplied billing and lifts the freeze.
        super.Reset();
        this.fixedByMultiplier = false;
        this.Value = 0;
        this.PrevValue = 0;
        this.Sum = 0;
        this.ValueForMulti = 0;
        this.ValueWithoutMulti = 0;
        this.Multiplier = 1;
        this.MultiplyAll = false;
    }

    public void  SetMultiplier(double distanceMultiplier, boolean allDistance, double timeMultiplier, boolean allTime) {
        // Takes the time pair for a time counter and the distance pair otherwise; the other pair
        // is ignored.
        if (IsTime) {
            Multiplier = timeMultiplier;
            MultiplyAll = allTime;
        } else {
            Multiplier = distanceMultiplier;
            MultiplyAll = allDistance;
        }

        InternalLog.log("TAXIMETR: SetMultiplier name = " + this.Name + " Multiplier = " + this.Multiplier + " MultiplyAll = " + this.MultiplyAll);

        // A multiplier of 1 leaves fixedByMultiplier as it was, so only Reset clears it. With
        // MultiplyAll, all of the current Value moves to the multiplied part.
        if (Multiplier != 1) {
            //фиксируем счетчик
            fixedByMultiplier = true;
            if (MultiplyAll) {
                ValueForMulti = Value;
                ValueWithoutMulti = 0;
            }
        }
    }

    public void updateSum(double distance, int minutes) {
        // The distance must be strictly above DistMin, while TimeMin is inclusive. A zero DistMax
        // or TimeMax means no upper limit.
        boolean inDistRange = DistMin < distance && (distance <= DistMax || DistMax == 0);
        // For example, DistMin 2 with DistMax 0 accepts any distance above 2, while TimeMin 0
        // accepts minute 0.
        boolean inTimeRange = TimeMin <= minutes && (minutes <= TimeMax || TimeMax == 0);

        // A negative ValueOnDistance means no entry has been recorded yet. The first call inside
        // the distance range stores the current Value, and later calls keep it.
        if (inDistRange && ValueOnDistance < 0) {
            ValueOnDistance = Value;
        }

        if (inTimeRange && ValueOnTime < 0) ValueOnTime = Value;

        // The counter's own Min/Max range counts as active only when the chosen strategy gives a
        // positive count for Value against Min.
        boolean inRange = GetCount(Value, Min) > 0;

        // For "OR" conditions the starting point may drop to where the distance or time range was
        // first entered, so billing counts from whichever came first.
        double startValue = Min;

        // 2 - условие "И", 3 - условие "ИЛИ"
        switch (CondDistance) {
            // Condition code 2 narrows activity to calls that are also inside the distance range.
            case 2:
                inRange = inRange && inDistRange;
                break;
            case 3:
                // Example: Min 5 and ValueOnDistance 2 give startValue 2, so a Value of 8 is
                // counted from 2, not from 5.
                if (ValueOnDistance >= 0 && ValueOnDistance < startValue) {
                    startValue = ValueOnDistance;
                }
                inRange = inRange || inDistRange;
                break;
        }

        // The time condition is applied after the distance condition, so the result is ((Min/Max
        // op distance) op time).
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
            // ValueForMulti is counted from 0, and the other two from startValue.
            double countForMulti = GetCount(ValueForMulti, 0);
            double countWithoutMulti = GetCount(ValueWithoutMulti, startValue);
            double countValue = GetCount(Value, startValue);

            // Turns units into intervals: a count of 7 with Interval 3 gives 2.333, with integer
            // part 2. An Interval of 1 or less keeps unit counts.
            if (Interval > 1) {
                countForMulti = countForMulti / Interval;
                countWithoutMulti = countWithoutMulti / Interval;
                countValue = countValue / Interval;
            }

            int countForMultiInt = (int) countForMulti;
            int countWithoutMultiInt = (int) countWithoutMulti;
            int countValueInt = (int) countValue;


            // Each count is rounded on its own by RoundType, so with TRT_Up 2.333 becomes 3.
            countValue = RoundCounter(countValue, countValueInt);
            countForMulti = RoundCounter(countForMulti, countForMultiInt);
            countWithoutMulti = RoundCounter(countWithoutMulti, countWithoutMultiInt);


            // Example: Cost 10, Multiplier 2, countWithoutMulti 3 and countForMulti 2 give 30 + 40
            // = 70; with MultiplyAll and countValue 5 the Sum is 100.
            if (Multiplier != 1) {
                if (MultiplyAll) {
                    Sum = countValue * this.Cost * Multiplier;
                } else {
                    Sum = (countWithoutMulti * this.Cost) + (countForMulti * this.Cost * Multiplier);
                }
            }else {
                Sum = countValue * this.Cost;

            }
        } else {
            // An inactive counter charges nothing, even if it charged earlier.
            Sum = 0.0;
        }
    }

    /**
     * @param rawValue  - сырое значение счетчика
     * @param intCounts - целая часть счетчика
     * @return округленное значение счетчика
     */
    private double RoundCounter(double rawValue, int intCounts) {
        // TRT_Down keeps the integer part. TRT_Up raises any fraction, so 2.1 becomes 3 and 2.0
        // stays 2. TRT_Mathematics rounds half up only when Interval > 1, otherwise the fraction
        // stays. Any other code returns the raw count.
        switch (RoundType) {

            case TaxRounder.TRT_Down:
                return intCounts;
            case TaxRounder.TRT_Up:
                return rawValue - intCounts > 0 ? intCounts + 1 : rawValue;
            case TaxRounder.TRT_Mathematics:
                if (Interval > 1) {
                    return rawValue - intCounts >= 0.5 ? intCounts + 1 : intCounts;
                } else {
                    return rawValue;
                }
            default:
                return rawValue;
        }
    }


    protected double getActualValue() {
        // Caps Value at Max only when Max is positive; Max 0 or below means no cap.
        return Max > 0 ? Math.min(Value, Max) : Value;
    }

    protected double getActualValueWOMulti() {
        return Max > 0 ? Math.min(ValueWithoutMulti, Max) : ValueWithoutMulti;
    }

    /**
     * minValue is the lower bound passed by the caller, which is Min, startValue or 0 in
     * updateSum.
     */
    public double GetCount(double curValue, double minValue) {
        switch (CalculationMethod) {
            case CalculationMethods.XOrNull:
                return XOrNullMethod(curValue, minValue);
            case CalculationMethods.XOrMax:
                return XOrMaxMethod(curValue, minValue);
            case CalculationMethods.XMinusMinOrNull:
                return XMinusMinOrNullMethod(curValue, minValue);
            case CalculationMethods.XMinusMinOrMax:
                return XMinusMinOrMaxMethod(curValue, minValue);
            case CalculationMethods.MinOrNull:
                return MinOrNullMethod(curValue, minValue);
            case CalculationMethods.MinOrMax:
                return MinOrMaxMethod(curValue, minValue);
            default:
                return curValue;
        }
    }

    private boolean AmountInRange(double curValue, double minValue) {
        // Both bounds are inclusive, and Max 0 means no upper bound.
        return (curValue >= minValue) && (curValue <= Max || Max == 0);
    }

    //X-min or max (если вне диапазона увеличиваем до максимального значения)
    private double XMinusMinOrMaxMethod(double curValue, double minValue) {
        // With minValue 2 and Max 10: 7 gives 5, 12 gives 8, and 1 gives 0.
        if (AmountInRange(curValue, minValue)) {
            return curValue - minValue;
        } else if (curValue > Max && curValue - minValue >= 0) {
            return Max - minValue;
        } else {
            return 0.0;
        }
    }

    //Min с min до Max с 0  (если активно увеличиваем минимальное значение в зоне до минимального, а в зоне свыше до 0)
    private double MinOrNullMethod(double curValue, double minValue) {
        // With minValue 2 and Max 10: 1 gives 2, 5 gives 5, and 12 gives 0.
        if (curValue < minValue) {
            return minValue;
        } else if (curValue > Max && Max != 0) {
            return 0.0;
        } else {
            return curValue;
        }
    }

    //Min с min до Max с Max  (если активно увеличиваем минимальное значение в зоне до минимального, а в зоне свыше до Max)
    private double MinOrMaxMethod(double curValue, double minValue) {
        // With minValue 2 and Max 10: 1 gives 2, 5 gives 5, and 12 gives 10.
        if (curValue < minValue) {
            return minValue;
        } else if (curValue > Max && Max != 0) {
            return Max;
        }
        return curValue;
    }

    //X-min or 0 (если вне диапазона ставим 0 )
    private double XMinusMinOrNullMethod(double curValue, double minValue) {
        // With minValue 2 and Max 10: 7 gives 5, while 12 and 1 give 0.
        if (AmountInRange(curValue, minValue)) {
            return curValue - minValue;
        } else {
            return 0.0;
        }
    }

    //X or max (если вне диапазона увеличиваем до максимального значения)
    private double XOrMaxMethod(double curValue, double minValue) {
        // Returns the value itself, not its distance above the minimum: with minValue 2 and Max
        // 10, 7 gives 7, 12 gives 10, and 1 gives 0.
        if (AmountInRange(curValue, minValue)) {
            return curValue;
        } else if (curValue > Max && curValue - minValue >= 0) {
            return Max;
        } else {
            return 0.0;
        }
    }

    //X or 0  (если вне диапазона ставим 0 )
    private double XOrNullMethod(double curValue, double minValue) {
        // With minValue 2 and Max 10: 7 gives 7, while 12 and 1 give 0.
        if (AmountInRange(curValue, minValue)) {
            return curValue;
        } else {
            return 0.0;
        }
    }
}
