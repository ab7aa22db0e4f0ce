/*
 * Rounds a value to a step chosen by a precision code, using the chosen rounding mode. The value
 * is divided by the step, the quotient is rounded, and the result is multiplied back by the step.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

public class TaxRounder {

    public static final int TRT_Mathematics = 1;
    public static final int TRT_Up = 2;
    public static final int TRT_Down = 3;
    public static final int TRT_DontRound = 4;

    public static double GetRoundValue(double p_value, int RoundType, int PrecisionType) {
        double dblResult = p_value;
        int iSelPrecision = PrecisionType;

        int iRoundType = RoundType;
        // Any round type outside 1..4 becomes TRT_DontRound, which returns the input unchanged.
        if ((iRoundType <= 0) || (iRoundType >= 5))
          iRoundType = TRT_DontRound;


        if ((iSelPrecision < 0) || (iSelPrecision >= 6)) {
            iSelPrecision = 5; //Un centimo
        }
        // Значение для уменьшения

        double dblPrecision;
        // Codes 1 to 3 round to tens, hundreds and thousands, codes 4 and 5 to tenths and
        // hundredths, and code 0 to whole units.
        switch (iSelPrecision) {
            case 1:
                dblPrecision = 10;
                break;
            case 2:
                dblPrecision = 100;
                break;
            case 3:
                dblPrecision = 1000;
                break;
            case 4:
                dblPrecision = 0.1;
                break;
            case 5:
                dblPrecision = 0.01;
                break;
            case 0:
                default:
                dblPrecision = 1;
        }

        // A quotient within a few units of its last digit of a whole number is that number:
        // 0.29 / 0.01 gives 28.999999999999996, which is 29 steps.
        double dblSteps = p_value / dblPrecision;
        if (Math.abs(dblSteps - Math.rint(dblSteps)) <= 4 * Math.ulp(dblSteps))
            dblSteps = Math.rint(dblSteps);
        dblResult = dblSteps;
        // The cast truncates toward zero, which gives TRT_Down its result directly.
        dblResult = (int) dblResult;

        switch (iRoundType) {

            // Example with precision code 1: the value 125 gives 12.5 steps, which rounds to 13
            // and returns 130; TRT_Up also gives 130 and TRT_Down gives 120.
            case TRT_Mathematics:
                if (dblSteps - dblResult >= 0.5)
                    dblResult++;
                break;
            case TRT_Up:
                if (dblSteps - dblResult > 0)
                    dblResult++;
                else
                    dblResult = dblSteps;
                break;
            case TRT_Down:
                break;
            default:
                return p_value;// Returns the original

        }

        // Values to re increase
        dblResult *= dblPrecision;
        return dblResult;
    }
}
