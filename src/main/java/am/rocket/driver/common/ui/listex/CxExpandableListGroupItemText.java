package am.rocket.driver.common.ui.listex;

/**
 * A group row showing a text in the given layout.
 */
public class CxExpandableListGroupItemText<TChild extends CxExpandableListChildItem> extends CxExpandableListGroupItemTextBase<TChild> {

	public CxExpandableListGroupItemText(String text, TChild child, int layoutID) {
		super(text, child, layoutID);
	}
}
