package am.rocket.driver.taxi.driver.data;

import ru.cylevel.cx.crossplatform.taxi.data.Markup;

/**
 * The markups there are (proxy type Taxi.Markup, view Taxi.Markups).
 */
public class MarkupsSet extends ItemsSet<Markup> {

	@Override
	protected Markup newItem() {
		return new Markup();
	}
}
