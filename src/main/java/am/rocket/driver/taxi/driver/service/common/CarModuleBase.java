package am.rocket.driver.taxi.driver.service.common;

import am.rocket.driver.common.service.ServiceModuleBase;

/**
 * The driver's cars in the session.
 */
public abstract class CarModuleBase extends ServiceModuleBase {
}
