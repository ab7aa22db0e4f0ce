package ru.cylevel.cx.crossplatform.taxi.taximeter;

/**
 * Version 3 tariff: the version 2 tariff, always with the zone cost options, whose conditions
 * (TaxConditionV3) count with TaxCounterV3.
 */
public class TaxTariffV3 extends TaxTariffV2 {

	public TaxTariffV3() {
		super(true);
	}

	@Override
	protected ITaxCondition newCondition() {
		return new TaxConditionV3();
	}
}
