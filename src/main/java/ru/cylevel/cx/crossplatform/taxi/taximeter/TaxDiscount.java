package ru.cylevel.cx.crossplatform.taxi.taximeter;

/**
 * Discount of an order: Percent of the sum, but no more than MaxSum (0 means no limit).
 */
public class TaxDiscount {

	public double Percent;
	public double MaxSum;

	public TaxDiscount(double percent, double maxSum) {
		Percent = percent;
		MaxSum = maxSum;
	}

	public double CalcSumm(double sum) {
		double discount = sum * Percent / 100;
		if (MaxSum > 0 && discount > MaxSum) {
			discount = MaxSum;
		}
		return sum - discount;
	}
}
