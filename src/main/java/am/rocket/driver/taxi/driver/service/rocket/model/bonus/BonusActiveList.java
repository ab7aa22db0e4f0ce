package am.rocket.driver.taxi.driver.service.rocket.model.bonus;

import java.util.ArrayList;

/**
 * The bonuses the driver collects now.
 */
public class BonusActiveList extends ArrayList<Bonus> {
}
