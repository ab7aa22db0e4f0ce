/*
 * Builds the home menu list in this order: visible custom items, then one entry for every page
 * except this one, then visible settings items. setItems supplies the sources, and
 * refreshMenuItems rebuilds _items from them. refreshItems then copies _items into the list
 * adapter once the view exists. Page entries switch tabs through the adapter given to
 * setTabsAdapter; each entry keeps that adapter from the moment it is built.
 */
package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.ui.CxStaticTabsAdapter;
import am.rocket.driver.common.ui.CxViewPage;
import am.rocket.driver.common.ui.list.CxListAdapter;
import am.rocket.driver.common.ui.list.CxListItem;
import am.rocket.driver.common.ui.list.CxListSeparatorLight;
import am.rocket.driver.common.ui.list.MenuListItem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Домашний экран
 */
public class PageHome extends CxViewPage {

	private Collection<CxViewPage> _pages;
	/**
	 * A staging list that can be filled before the view exists; onViewCreated copies it into the
	 * adapter.
	 */
	private ArrayList<CxListItem> _items = new ArrayList<CxListItem>();
	private MenuListItem[] _customItems;
	private MenuListItem[] _paramsItems;
	private CxListAdapter _listAdapter;
	private CxStaticTabsAdapter _tabsAdapter;

	public PageHome(UIContentBase owner, Context context) {
		super(context, R.drawable.art_612_home, R.string.title_page_home, "Home");
	}

	public void setTabsAdapter(CxStaticTabsAdapter adapter) {
		_tabsAdapter = adapter;
	}


	@Override
	public View createView(ViewGroup container) {
		return inflate(container, R.layout.page_home);
	}

	public void setItems(MenuListItem[] customItems, Collection<CxViewPage> pages, MenuListItem[] paramsItems) {
		_customItems = customItems;
		_pages = pages;
		_paramsItems = paramsItems;
		refreshMenuItems();
	}

	@Override
	protected void onViewCreated(View view) {
		super.onViewCreated(view);
		ListView lv = view.findViewById(R.id.listView);
		lv.setAdapter(_listAdapter = new CxListAdapter(_context));
		refreshItems();
	}

	@Override
	public void onShow() {
		super.onShow();
		refreshMenuItems();
	}

	@Override
	public void refresh() {
		super.refresh();
		refreshMenuItems();
	}

	private void refreshMenuItems() {
		_items.clear();

		//Собственные элементы
		boolean separatorNeeded = false;
		if (_customItems != null && _customItems.length > 0) {
			separatorNeeded = false;
			for (MenuListItem item : _customItems) {
				if (!item.isVisible())
					continue;
				separatorNeeded = true;
				_items.add(item);
			}
		}

		//Страницы
		if (_pages != null) {
			for (CxViewPage page : _pages) {
				if (page == this)
					continue;
				// Inserts one separator before the first page entry. With custom items [hidden,
				// visible] and pages A and B, the result is: visible item, separator, A, B.
				if (separatorNeeded) {
					separatorNeeded = false;
					_items.add(new CxListSeparatorLight(""));
				}
				// The entry keeps the current _tabsAdapter value, so setTabsAdapter must be called
				// before the items are built.
				_items.add(new PageListItem(_tabsAdapter, page));
			}
		}

		//Элементы настроек
		if (_paramsItems != null) {
			for (MenuListItem item : _paramsItems) {
				if (!item.isVisible())
					continue;
				_items.add(item);
			}
		}

		refreshItems();
	}

	private void refreshItems() {
		if (_listAdapter == null)
			return;
		_listAdapter.clear();
		// The adapter is already cleared, so an empty _items list just leaves the list blank.
		if (_items.isEmpty())
			return;
		for (CxListItem item : _items) {
			_listAdapter.add(item);
		}
	}

	class PageListItem extends MenuListItem {
		private CxViewPage _page;
		private CxStaticTabsAdapter _tabsAdapter;

		public PageListItem(CxStaticTabsAdapter tabsAdapter, CxViewPage page) {
			super(true, page.getDrawableID());
			_tabsAdapter = tabsAdapter;
			_page = page;
		}

		@Override
		public String getItemText() {
			CharSequence s = _page.getTabLabel();
			if (s == null) {
				// Fallback text for a page that has no tab label.
				return "<Нет названия>";
			}
			return s.toString();
		}

		@Override
		public void onItemClick(View v) {
			super.onItemClick(v);
			_tabsAdapter.setCurrentPage(_page);
		}
	}
}
