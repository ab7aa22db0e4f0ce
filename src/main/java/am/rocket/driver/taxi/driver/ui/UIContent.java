package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.CxDialogs;
import am.rocket.driver.common.ui.CxStaticTabsAdapter;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.common.ui.MainTabs;
import am.rocket.driver.common.ui.list.MenuListItem;

import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of the main tabs: its pages, the home page's menu over them, and what the pages ask
 * of the session.
 */
public class UIContent extends UIContentBase {

	private final List<CxViewPage> _pages = new ArrayList<CxViewPage>();
	private final PageHome _pageHome;
	private CxStaticTabsAdapter _tabsAdapter;

	private final MenuListItem _itemExit = new MenuListItem(true, android.R.drawable.ic_lock_power_off) {
		@Override
		public String getItemText() {
			return "Выход из системы";
		}

		@Override
		public void onItemClick(View view) {
			CxDialogs.confirm(_activity, "Завершить работу и выйти из системы?", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					_activity.logout();
				}
			});
		}
	};

	public UIContent(MainTabs activity) {
		super(activity);
		_pageHome = new PageHome(this, activity);
		_pages.add(_pageHome);
		_pages.add(new PageParkings_1_1(this, activity));
		_pages.add(new PageDriverTariff(this, activity));
		_pages.add(new PageBonuses(this, activity));
		_pages.add(new PageFavouriteClients(this, activity));
		_pages.add(new PageChat(this, activity));
		_pages.add(new PageMarkups(this, activity));
	}

	public List<CxViewPage> getPages() {
		return _pages;
	}

	public PageHome getPageHome() {
		return _pageHome;
	}

	public void setTabsAdapter(CxStaticTabsAdapter adapter) {
		_tabsAdapter = adapter;
		_pageHome.setTabsAdapter(adapter);
		_pageHome.setItems(null, _pages, new MenuListItem[] { _itemExit });
	}

	public void setTabsVisible(boolean visible) {
		_activity.setTabsVisible(visible);
	}

	/**
	 * Whether the parkings page opens all its groups (the local setting EXPAND_PARKINGS), or only
	 * the current parking's.
	 */
	public boolean getExpandParkings() {
		return getParamBool("EXPAND_PARKINGS");
	}

	public boolean canSendMessages() {
		return serviceCallBool("Taxi.CanSendMessages");
	}

	/**
	 * The ID of the driver's current order, null when there is none.
	 */
	public Long getCurrentOrder() {
		return serviceCallLong("Taxi.GetIDCurrentOrder");
	}

	@Override
	public void refreshUI(boolean isOnline, boolean modulesReady) {
		_activity.setTitle(isOnline ? R.string.app_name : R.string.text_offline);
		CxViewPage page = _tabsAdapter == null ? null : _tabsAdapter.getCurrentPage();
		if (page != null)
			page.refresh();
	}
}
