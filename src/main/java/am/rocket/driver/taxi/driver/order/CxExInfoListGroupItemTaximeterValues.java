/*
 * A group row that shows the taximeter's fare as its main text and the distance and minutes as its
 * extra text. refresh gets the values from the owner's service call, stores both texts, then
 * pushes them into the views. If the call gives null, the last values stay and are shown again.
 */
package am.rocket.driver.taxi.driver.order;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.listex.CxExpandableListChildItem;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItemDoubleText;
import am.rocket.driver.taxi.driver.ui.UIContent;

import java.util.Locale;
import java.util.Map;

/**
 * The taximeter's values: the fare, and under it the distance and the time of the trip.
 */
class CxExInfoListGroupItemTaximeterValues extends CxExpandableListGroupItemDoubleText<CxExpandableListChildItem> {

	private final UIContent _owner;

	public CxExInfoListGroupItemTaximeterValues(UIContent owner, String text) {
		super(text, null, null, R.layout.cx_list_group_item_order_active, R.drawable.art_705_calculator);
		_owner = owner;
	}

	@Override
	public void refresh() {
		Map<String, Object> values = _owner.serviceCallAsMap("Taxi.GetTaximeterValues");
		if (values != null) {
			Object cost = values.get("COST");
			Object distance = values.get("DISTANCE");
			Object minutes = values.get("MINUTES");
			setText(UIContent.formatCost(cost instanceof Number ? ((Number) cost).doubleValue() : null));
			// Example: a distance of 12.34 and 18 minutes give "12,3 км, 18 мин", since the
			// Russian locale uses a decimal comma. Missing minutes show 0, and a missing distance
			// clears the extra text.
			setExtraText(distance == null ? null : String.format(new Locale("ru"), "%.1f км, %d мин", ((Number) distance).doubleValue(),
					minutes == null ? 0 : ((Number) minutes).intValue()));
		}
		refreshText();
		refreshExtraText();
	}
}
