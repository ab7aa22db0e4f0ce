package am.rocket.driver.common.ui;

import am.rocket.driver.common.data.DataActionCallback;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of the main tabs: its view is made once, when the tabs first show it; onShow and onHide
 * tell when it becomes the current page and stops being it, refresh that the service's data
 * changed. The tabs show its title and image. While it is shown, a page that asks for it
 * (shouldStartRefreshUITimer) is told every getUpdateUIInterval milliseconds to redraw its values
 * (onRefreshUITimer) on its handler.
 */
public abstract class CxViewPage {

	/**
	 * A load of the page's data whose error hides the progress bar and is shown.
	 */
	public abstract class DataActionCallbackEx<TResult> extends DataActionCallback<TResult> {
		@Override
		public void onError(boolean isNetworkError, String errorMessage) {
			super.onError(isNetworkError, errorMessage);
			hideProgressBar();
			if (_context instanceof CxActivity)
				((CxActivity) _context).showToast(errorMessage);
		}
	}

	protected final Context _context;
	private final int _drawableID;
	private final int _titleID;
	private final String _tag;
	private View _view;
	private boolean _isActive;
	private final Runnable _refreshUITimer = new Runnable() {
		@Override
		public void run() {
			Handler handler = getHandler();
			if (handler == null || !isActive() || !shouldStartRefreshUITimer())
				return;
			onRefreshUITimer();
			handler.postDelayed(this, getUpdateUIInterval());
		}
	};

	public CxViewPage(Context context, int drawableID, int titleID, String tag) {
		_context = context;
		_drawableID = drawableID;
		_titleID = titleID;
		_tag = tag;
	}

	public abstract View createView(ViewGroup container);

	protected View inflate(ViewGroup container, int layoutID) {
		return LayoutInflater.from(_context).inflate(layoutID, container, false);
	}

	protected void onViewCreated(View view) {
	}

	/**
	 * The page's view, made on the first call.
	 */
	public View getView(ViewGroup container) {
		if (_view == null) {
			_view = createView(container);
			onViewCreated(_view);
		}
		return _view;
	}

	public View getView() {
		return _view;
	}

	public void onShow() {
		_isActive = true;
		setIsVisible(true);
		Handler handler = getHandler();
		if (handler != null && shouldStartRefreshUITimer()) {
			handler.removeCallbacks(_refreshUITimer);
			handler.postDelayed(_refreshUITimer, getUpdateUIInterval());
		}
	}

	/**
	 * The page is no longer the current one: what it loaded for showing is let go.
	 */
	public void onHide() {
		_isActive = false;
		Handler handler = getHandler();
		if (handler != null)
			handler.removeCallbacks(_refreshUITimer);
		setIsVisible(false);
		closeTemporaryData();
	}

	public void refresh() {
	}

	protected void closeTemporaryData() {
	}

	/**
	 * The page comes on screen (true) or goes off it.
	 */
	protected void setIsVisible(boolean value) {
	}

	/**
	 * The handler of the refresh timer; none, no timer.
	 */
	protected Handler getHandler() {
		return null;
	}

	protected int getUpdateUIInterval() {
		return 5000;
	}

	protected boolean shouldStartRefreshUITimer() {
		return false;
	}

	protected void onRefreshUITimer() {
	}

	public boolean isActive() {
		return _isActive;
	}

	public int getDrawableID() {
		return _drawableID;
	}

	public CharSequence getTabLabel() {
		return _titleID == 0 ? null : _context.getText(_titleID);
	}

	public String getTag() {
		return _tag;
	}

	/**
	 * The data sets of the tabs the page shows (it is a page of MainTabs).
	 */
	protected DataProxyRepositoryUI getRepository() {
		return ((MainTabs) _context).getRepository();
	}

	public void showProgressBar() {
		if (_context instanceof CxActivity)
			((CxActivity) _context).showProgressBar();
	}

	public void hideProgressBar() {
		if (_context instanceof CxActivity)
			((CxActivity) _context).hideProgressBar();
	}
}
