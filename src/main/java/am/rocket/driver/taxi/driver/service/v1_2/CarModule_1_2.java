/*
 * Holds what car handling for a 1.2 session needs: the session content, the car items, the owning
 * service, the shared roadside-tariff property and the proxy type. All of them are fixed at
 * construction and never reassigned.
 */
package am.rocket.driver.taxi.driver.service.v1_2;

import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.utils.PropertyWithEventSynchronized;
import am.rocket.driver.taxi.driver.service.common.CarModuleBase;
import am.rocket.driver.taxi.driver.service.common.ServiceContent;

import ru.cylevel.cx.crossplatform.data.binary.NamedDefaultItem;

/**
 * The cars of a 1.2 session, as the after-logon data lists them; proxyType names their data set.
 */
public class CarModule_1_2<TContent extends ServiceContent<?, ?>> extends CarModuleBase {

	protected final TContent _content;
	protected final NamedDefaultItem[] _cars;
	protected final CxMainService _owner;
	/**
	 * Kept by reference, so setting this property changes the very object the caller passed in,
	 * not a copy of it.
	 */
	protected final PropertyWithEventSynchronized<Long> _idRoadsideOrderTaxTariff;
	protected final String _proxyType;

	public CarModule_1_2(TContent content, NamedDefaultItem[] cars, CxMainService owner,
			PropertyWithEventSynchronized<Long> idRoadsideOrderTaxTariff, String proxyType) {
		_content = content;
		_cars = cars;
		_owner = owner;
		_idRoadsideOrderTaxTariff = idRoadsideOrderTaxTariff;
		_proxyType = proxyType;
	}
}
