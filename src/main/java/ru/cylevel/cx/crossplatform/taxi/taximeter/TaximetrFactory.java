/*
 * Chooses the meter and tariff classes by offline data version: 1, 2 or
 * TaximeterV3.OFFLINE_DATA_VERSION. Any other version yields null, and so does an IOException in a
 * stream constructor, so callers must check for null. Empty tariffs are created on first request
 * and cached in one static field per version.
 */
package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;

public class TaximetrFactory {

	private static ITaxTariff emptyTariffV1;
	private static ITaxTariff emptyTariffV2;
	private static ITaxTariff emptyTariffV3;
	
	/**
	 * Only version 2 uses aIsEconomyTable; the other versions ignore it.
	 */
	public static ITaximeter CreateTaximetr(int aOfflineDataVersion, boolean aIsEconomyTable, DataReaderLevel in) {
		if (aOfflineDataVersion == 1) {
			try {
				return new TaximeterV1(in);
			} catch (IOException e) {
				return null;
			}
		} else if (aOfflineDataVersion == 2) {
			try {
				return new TaximeterV2(aIsEconomyTable, in);
			} catch (IOException e) {
				return null;
			}
		} else if (aOfflineDataVersion == TaximeterV3.OFFLINE_DATA_VERSION) {
			try {
				return new TaximeterV3(in);
			} catch (IOException e) {
				return null;
			}
		}
		return null;
	}
	
	public static ITaximeter CreateTaximetr(int aOfflineDataVersion, ITaxTariff aTariff) {
		if (aOfflineDataVersion == 1) {
				return new TaximeterV1(aTariff);
		} else if (aOfflineDataVersion == 2) {
				return new TaximeterV2(aTariff);
		} else if (aOfflineDataVersion == TaximeterV3.OFFLINE_DATA_VERSION) {
				return new TaximeterV3(aTariff);
		}
		return null;
	}
	
	public static ITaxTariff GetEmptyTariff(int aOfflineDataVersion, boolean aIsEconomyTable) {
		if (aOfflineDataVersion == 1) {
			if (emptyTariffV1 == null) {
				emptyTariffV1 = new TaxTariffV1(); 
			}
			return emptyTariffV1;
		} else if (aOfflineDataVersion == 2) {
			if (emptyTariffV2 == null) {
				// The economy flag of the first version-2 call fixes this cached instance; later
				// calls with the other flag get the same object.
				emptyTariffV2 = new TaxTariffV2(aIsEconomyTable); 
			}
			return emptyTariffV2;
		} else if (aOfflineDataVersion == TaximeterV3.OFFLINE_DATA_VERSION) {
			if (emptyTariffV3 == null) {
				emptyTariffV3 = new TaxTariffV3(); 
			}
			return emptyTariffV3;
		}
		return null;		
	}	
}
