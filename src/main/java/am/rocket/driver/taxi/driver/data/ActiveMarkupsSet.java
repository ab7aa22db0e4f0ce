package am.rocket.driver.taxi.driver.data;

import ru.cylevel.cx.crossplatform.taxi.data.ActiveMarkup;

/**
 * The markups of an order (proxy type Taxi.ActiveMarkup, view Taxi.Markups.Active).
 */
public class ActiveMarkupsSet extends ItemsSet<ActiveMarkup> {

	@Override
	protected ActiveMarkup newItem() {
		return new ActiveMarkup();
	}
}
