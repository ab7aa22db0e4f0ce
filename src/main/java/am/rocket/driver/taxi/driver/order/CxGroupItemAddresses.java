/*
 * A group row showing the current order's DELIVERY address, with its destinations as child rows.
 * refresh calls the owner's service, rebuilds the children from a newline-separated string and
 * then updates the text view. The children are cleared before the result is checked, so a null
 * result leaves no children but keeps the old text.
 */
package am.rocket.driver.taxi.driver.order;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.listex.CxExpandableListChildItem;
import am.rocket.driver.common.ui.listex.CxExpandableListGroupItemTextImageSimple;
import am.rocket.driver.taxi.driver.ui.UIContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The addresses of the current order: the delivery address, and the destinations as its child rows.
 */
class CxGroupItemAddresses extends CxExpandableListGroupItemTextImageSimple<CxExpandableListChildItem> {

	private final UIContent _owner;
	private final List<CxExpandableListChildItem> _destinations = new ArrayList<CxExpandableListChildItem>();

	public CxGroupItemAddresses(UIContent owner) {
		super("Адрес не указан", R.drawable.art_626_location);
		_owner = owner;
	}

	@Override
	public int getChildrenCount() {
		return _destinations.size();
	}

	@Override
	public CxExpandableListChildItem getChild(int position) {
		return _destinations.get(position);
	}

	@Override
	public void refresh() {
		Map<String, Object> addresses = _owner.serviceCallAsMap("Taxi.GetCurrentOrderAddresses");
		_destinations.clear();
		if (addresses != null) {
			String delivery = (String) addresses.get("DELIVERY");
			setText(delivery == null ? "Адрес не указан" : delivery);
			String destinations = (String) addresses.get("DESTINATIONS");
			// Example: "A\nB" gives two children. An empty string gives none, not one empty child.
			if (destinations != null && !destinations.isEmpty())
				for (String destination : destinations.split("\n"))
					_destinations.add(new CxExpandableListChildItem(destination));
		}
		refreshText();
	}
}
