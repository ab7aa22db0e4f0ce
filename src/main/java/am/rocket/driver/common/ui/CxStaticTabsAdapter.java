package am.rocket.driver.common.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A fixed set of pages over a ViewPager: the pager shows their views, and the page that becomes
 * current is told so (onShow), the one it replaces too (onHide).
 */
public class CxStaticTabsAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

	private final ViewPager _pager;
	private final List<CxViewPage> _pages;
	private CxViewPage _currentPage;

	public CxStaticTabsAdapter(ViewPager pager, Collection<CxViewPage> pages) {
		_pager = pager;
		_pages = new ArrayList<CxViewPage>(pages);
		pager.setOffscreenPageLimit(Math.max(1, _pages.size()));
		pager.setAdapter(this);
		pager.addOnPageChangeListener(this);
	}

	public List<CxViewPage> getPages() {
		return _pages;
	}

	public CxViewPage getCurrentPage() {
		return _currentPage;
	}

	public void setCurrentPage(CxViewPage page) {
		int position = _pages.indexOf(page);
		if (position >= 0)
			_pager.setCurrentItem(position);
	}

	/**
	 * Makes the pager's current page the shown one (at start, and after the tabs were away).
	 */
	public void showCurrent() {
		onPageSelected(_pager.getCurrentItem());
	}

	/**
	 * The current page is hidden (the tabs go away).
	 */
	public void hideCurrent() {
		CxViewPage page = _currentPage;
		_currentPage = null;
		if (page != null)
			page.onHide();
	}

	@Override
	public int getCount() {
		return _pages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return _pages.get(position).getTabLabel();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		CxViewPage page = _pages.get(position);
		View view = page.getView(container);
		if (view.getParent() == null)
			container.addView(view);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View view = ((CxViewPage) object).getView();
		if (view != null)
			container.removeView(view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((CxViewPage) object).getView() == view;
	}

	@Override
	public void onPageSelected(int position) {
		if (position < 0 || position >= _pages.size())
			return;
		CxViewPage page = _pages.get(position);
		if (page == _currentPage)
			return;
		hideCurrent();
		_currentPage = page;
		page.onShow();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
