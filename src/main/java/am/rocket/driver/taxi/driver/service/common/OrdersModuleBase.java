package am.rocket.driver.taxi.driver.service.common;

import am.rocket.driver.common.service.ServiceModuleBase;
import am.rocket.driver.common.utils.PropertyWithEventSynchronized;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * The driver's orders in the session: its state goes into the session's cache file and, as offline
 * data, to the server when the session logs in again.
 */
public abstract class OrdersModuleBase extends ServiceModuleBase {

	/** The tariff of a roadside order (one the driver takes on the street). */
	private final PropertyWithEventSynchronized<Long> _idRoadsideOrderTaxTariff = new PropertyWithEventSynchronized<Long>("IDRoadsideOrderTaxTariff");

	public PropertyWithEventSynchronized<Long> getIDRoadsideOrderTaxTariffProperty() {
		return _idRoadsideOrderTaxTariff;
	}

	/**
	 * Whether there is a state worth keeping in the cache.
	 */
	public abstract boolean shouldWriteToCache();

	public abstract void write(DataWriterLevel level) throws IOException;

	public abstract void read(DataReaderLevel level) throws IOException;

	public abstract byte[] getOfflineData();
}
