/*
 * Empty class that declares no fields, no constructors beyond the default, and no methods.
 */
package am.rocket.driver.taxi.driver.service.rocket;

public class Configuration {
}
