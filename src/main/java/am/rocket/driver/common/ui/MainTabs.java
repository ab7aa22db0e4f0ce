/*
 * Builds the session screen on the already bound service: a repository of the service's data, the
 * UIContent that owns the pages, and a tabs adapter that drives those pages over the pager; then
 * it attaches a binder client that the service calls back. All client callbacks except notify are
 * posted to the UI thread. There they go either to the content (redraws, call results) or to the
 * repository (data changes, ends of loads). onResume shows the current page and redraws, onPause
 * hides it, and onDestroy detaches from the service.
 */
package am.rocket.driver.common.ui;

import am.rocket.driver.R;
import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.common.service.CxService;
import am.rocket.driver.common.service.CxServiceClient;
import am.rocket.driver.common.service.CxServiceTask;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.common.utils.LogAndExceptionHandler;
import am.rocket.driver.taxi.driver.data.TaxiDataProxyFactory;
import am.rocket.driver.taxi.driver.ui.UIContent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

/**
 * The main screen of a session: the pages in tabs, the home page first. It is attached to the
 * service as its client while it lives; when the session ends it closes with RESULT_OK, when the
 * service lost it with RESULT_SERVICE_STOPPED.
 */
public class MainTabs extends CxActivity {

	/**
	 * RESULT_FIRST_USER is the first result code Android leaves to apps, so this code cannot clash
	 * with RESULT_OK or RESULT_CANCELED.
	 */
	public static final int RESULT_SERVICE_STOPPED = RESULT_FIRST_USER;

	/**
	 * Handler on the main looper, given out by getHandler; runnables posted to it run on the UI
	 * thread.
	 */
	private Handler _handler;
	private UIContent _content;
	private CxStaticTabsAdapter _tabsAdapter;
	private SmartTabLayout _tabs;
	private CxService _service;
	private DataProxyRepositoryUI _repository;

	/**
	 * The service calls back through this object: attachUI in onCreate registers it and detachUI
	 * in onDestroy releases it.
	 */
	private final CxServiceClient.Stub _client = new CxServiceClient.Stub() {
		@Override
		public void refreshUI(final boolean wholeUI, boolean local) {
			// Posted to the UI thread; the null check covers a screen that exited in onCreate
			// before making the content.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_content != null)
						_content.refreshUI(wholeUI);
				}
			});
		}

		@Override
		public void dataChanged(final String proxyID) {
			CxLog.d(30, "MainTabs: data changed (DataProxyID: {0})", proxyID);
			// The repository rereads the proxy's data from the service, and skips the call when it
			// holds no active proxy of that ID.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_repository != null)
						_repository.dataChanged(proxyID);
				}
			});
		}

		@Override
		public void notify(String icon, String message) {
			showToast(message);
		}

		@Override
		public void processCallResult(final CxServiceTask task, final ParameterValuesParcelable values, final byte[] rawData) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_content != null)
						_content.processCallResult(task, values, rawData);
				}
			});
		}

		@Override
		public void processLoadDataResponse(final CxServiceTask task) {
			CxLog.d(30, "MainTabs: load response {0}", task);
			// Ends a load the service accepted earlier: the repository finds the waiting request
			// by the task's ID; loads done at once inside load() never come here.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (_repository != null)
						_repository.processLoadDataResponse(task);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogAndExceptionHandler.register(this, true);
		setContentView(R.layout.activity_main_tabs);
		_handler = new Handler(Looper.getMainLooper());
		// Without a bound service the screen finishes with RESULT_SERVICE_STOPPED and makes
		// nothing else, which is why the other methods check _content, _tabsAdapter and
		// _repository for null.
		_service = ServiceHelper.tryGetService();
		if (_service == null) {
			exit(true);
			return;
		}
		_repository = new DataProxyRepositoryUI(_service, new TaxiDataProxyFactory());
		_content = new UIContent(this);
		ViewPager pager = findViewById(R.id.main_pager);
		// The adapter sets itself on the pager here, before setViewPager below reads the pager's
		// adapter to build the tabs.
		_tabsAdapter = new CxStaticTabsAdapter(pager, _content.getPages());
		_content.setTabsAdapter(_tabsAdapter);
		_tabs = findViewById(R.id.main_tabs);
		_tabs.setViewPager(pager);
		try {
			// Attaching comes last so the callbacks find the repository and content in place; on
			// failure _service is cleared so onDestroy does not detach a client that never
			// attached.
			_service.attachUI(_client);
		} catch (RemoteException e) {
			CxLog.w(e, "Unable to attach to the service");
			_service = null;
			exit(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped after an early exit; showCurrent gives the current page onShow, and
		// refreshUI(true) redraws what may have changed while paused.
		if (_content == null || isFinishing())
			return;
		_tabsAdapter.showCurrent();
		_content.refreshUI(true);
	}

	@Override
	protected void onPause() {
		// Hiding stops the page's refresh timer and lets its temporary data go; onResume shows it
		// again.
		if (_tabsAdapter != null)
			_tabsAdapter.hideCurrent();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// _service is cleared first so logout no longer uses it; a failed detach is only logged
		// and destruction goes on.
		CxService service = _service;
		_service = null;
		if (service != null) {
			try {
				service.detachUI();
			} catch (RemoteException e) {
				CxLog.w(e, "Unable to detach from the service");
			}
		}
		super.onDestroy();
	}

	/**
	 * Back leads to the home page; from there the app goes to the background, the session goes on.
	 */
	@Override
	public void onBackPressed() {
		CxViewPage home = _content == null ? null : _content.getPageHome();
		// With no content, or with home already current, the task goes to the background instead
		// of the activity finishing.
		if (home != null && _tabsAdapter.getCurrentPage() != home)
			_tabsAdapter.setCurrentPage(home);
		else
			moveTaskToBack(true);
	}

	public Handler getHandler() {
		return _handler;
	}

	public DataProxyRepositoryUI getRepository() {
		return _repository;
	}

	public void setTabsVisible(boolean visible) {
		// GONE takes the tabs out of the layout, not just out of sight.
		if (_tabs != null)
			_tabs.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Ends the session and closes the tabs.
	 */
	public void logout() {
		CxService service = _service;
		// Even with no service or a failed disconnect, the screen closes with RESULT_OK, as a
		// logout rather than a lost service.
		if (service != null) {
			try {
				service.disconnect();
			} catch (RemoteException e) {
				CxLog.w(e, "Unable to disconnect");
			}
		}
		exit(false);
	}

	public void exit(boolean serviceStopped) {
		// The isFinishing check keeps the first result: a second call cannot overwrite it.
		if (isFinishing())
			return;
		setResult(serviceStopped ? RESULT_SERVICE_STOPPED : RESULT_OK);
		finish();
	}
}
