package am.rocket.driver.taxi.driver.service.rocket.model.clients;

import java.util.ArrayList;

/**
 * The driver's favourite clients.
 */
public class FavouriteClientList extends ArrayList<ClientDriver> {
}
