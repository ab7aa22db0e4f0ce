package am.rocket.driver.taxi.login;

/**
 * The row of the connection list that opens the driver registration. It is shown while the Rocket
 * settings allow registration and is never saved with the connections.
 */
public class RegistrationInfo extends ConnectionInfo {

	public RegistrationInfo() {
		Name = "Регистрация водителя";
	}
}
