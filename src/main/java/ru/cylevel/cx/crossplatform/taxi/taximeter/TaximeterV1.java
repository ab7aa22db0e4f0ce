package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;

/**
 * Taximeter of a version 1 tariff. A version 1 tariff has no zone costs and its area conditions
 * match the chosen area, so the version 2 taximeter counts it as it is; only the tariff read from
 * the cache differs.
 */
public class TaximeterV1 extends TaximeterV2 {

	public TaximeterV1(ITaxTariff CurrNewTariff) {
		super(CurrNewTariff);
	}

	public TaximeterV1(DataReaderLevel in) throws IOException {
		super(false, in);
	}

	@Override
	protected ITaxTariff newTariff() {
		return new TaxTariffV1();
	}
}
