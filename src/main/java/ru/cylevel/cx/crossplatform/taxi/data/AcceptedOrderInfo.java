/*
 * Adds a tax tariff to accepted order info, picking the tariff class from the version given at
 * construction. The base class's read and write call the two overridden hooks, which create and
 * read a tariff from the level they get, or write the held one. getTaxTariff hands out the object
 * the last read created.
 */
package ru.cylevel.cx.crossplatform.taxi.data;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.taxi.taximeter.ITaxTariff;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV2;
import ru.cylevel.cx.crossplatform.taxi.taximeter.TaxTariffV3;

public class AcceptedOrderInfo extends ru.cylevel.cx.crossplatform.taxi.v1_0.data.AcceptedOrderInfo {

    private ITaxTariff _taxTariff;
    /**
     * Chooses the tariff class in readTaxTariff: 3 gives TaxTariffV3, 2 and every other value give
     * TaxTariffV2.
     */
    private final int TariffVersion;
    /**
     * Passed only to TaxTariffV2; a version-3 tariff ignores it.
     */
    private final boolean _readTaxTariffExtraProperties;

    public AcceptedOrderInfo(boolean readTaxTariffExtraProperties, int tariffVersion) {
        TariffVersion = tariffVersion;
        _readTaxTariffExtraProperties = readTaxTariffExtraProperties;
    }

    public ITaxTariff getTaxTariff() {
        return _taxTariff;
    }

    @Override
    protected void writeTaxTariff(DataWriterLevel data) throws IOException {
        // With no tariff held, nothing is written.
        if (_taxTariff != null) {
            _taxTariff.write(data);
        }
    }

    @Override
    protected void readTaxTariff(DataReaderLevel data) throws IOException {
        // A null level means no tariff, which clears any earlier one.
        if (data != null) {
            try {
                switch (TariffVersion) {
                    case 2:
                        _taxTariff = new TaxTariffV2(_readTaxTariffExtraProperties);
                        break;
                    case 3:
                        _taxTariff = new TaxTariffV3();
                        break;
                    default:
                        _taxTariff = new TaxTariffV2(_readTaxTariffExtraProperties);
                }
                _taxTariff.read(data);
            }
            finally {
                if (data != null) {
                    data.release();
                }
            }
        }
        else {
            _taxTariff = null;
        }
    }
}
