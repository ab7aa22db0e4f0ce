/*
 * Keeps one static CxServiceConnection per process, bound through the application context rather
 * than a screen. createServiceConnection reuses a connection that has its binder. Otherwise it
 * unbinds any stale connection, starts CxMainService and binds again, and the given callback hears
 * once, from onServiceConnected or from fail. The synchronized methods read and replace this
 * shared connection. getService throws where tryGetService returns null, and
 * closeServiceConnection unbinds the connection and forgets it.
 */
package am.rocket.driver.common.ui;

import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.service.CxService;
import am.rocket.driver.common.utils.CxLog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.utils.ActionCallback;

/**
 * The UI's one connection to CxMainService: the service is started (so it outlives the screens)
 * and bound from the application's context; the screens share the binder.
 */
public final class ServiceHelper {

	/**
	 * Null until createServiceConnection, and again after a failed bind or closeServiceConnection;
	 * its service may still be null while binding or after a disconnect.
	 */
	private static CxServiceConnection _connection;

	private ServiceHelper() {
	}

	public static class CxServiceConnection implements ServiceConnection {

		private final Context _context;
		private final boolean _showException;
		/**
		 * Cleared on first use, so a later reconnect of the same connection calls no one.
		 */
		private ActionCallback<CxService, CxException> _callback;
		private CxService _service;

		CxServiceConnection(Context context, boolean showException, ActionCallback<CxService, CxException> callback) {
			_context = context;
			_showException = showException;
			_callback = callback;
		}

		public CxService getService() {
			return _service;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// asInterface gives null for a null binder; that case goes to fail.
			_service = CxService.Stub.asInterface(binder);
			ActionCallback<CxService, CxException> callback = _callback;
			_callback = null;
			if (_service == null)
				fail(callback, new CxException("The service {0} gave no binder", name));
			else if (callback != null)
				callback.onSuccess(_service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			CxLog.w("ServiceHelper: the service is disconnected");
			_service = null;
		}

		void fail(ActionCallback<CxService, CxException> callback, CxException e) {
			CxLog.w(e, "ServiceHelper: no connection to the service");
			if (_showException)
				Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
			if (callback != null)
				callback.onError(e);
		}
	}

	/**
	 * Gives the service to the callback: at once when it is bound already, else once it binds.
	 * showException: a failure is also shown as a toast.
	 */
	public static synchronized void createServiceConnection(Context context, boolean showException, ActionCallback<CxService, CxException> callback) {
		CxServiceConnection connection = _connection;
		// A connection without a binder, still binding or disconnected, is replaced: the old one
		// is unbound and the new callback waits on a fresh binding.
		if (connection != null && connection.getService() != null) {
			callback.onSuccess(connection.getService());
			return;
		}
		Context app = context.getApplicationContext();
		if (connection != null) {
			try {
				app.unbindService(connection);
			} catch (IllegalArgumentException e) {
				CxLog.w(e, "ServiceHelper: the previous connection was not bound");
			}
		}
		connection = _connection = new CxServiceConnection(app, showException, callback);
		Intent intent = new Intent(app, CxMainService.class);
		try {
			app.startService(intent);
			// A false result or a thrown exception clears _connection, so hasServiceConnection
			// reports false and the next call tries again.
			if (!app.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
				_connection = null;
				connection.fail(callback, new CxException("Unable to bind the service"));
			}
		} catch (RuntimeException e) {
			_connection = null;
			connection.fail(callback, new CxException(e, "Unable to start the service"));
		}
	}

	public static synchronized boolean hasServiceConnection() {
		return _connection != null && _connection.getService() != null;
	}

	public static synchronized CxServiceConnection getServiceConnection() {
		return _connection;
	}

	public static synchronized CxService tryGetService() {
		return _connection == null ? null : _connection.getService();
	}

	public static CxService getService() {
		// CxException is unchecked here, as the method declares no throws clause.
		CxService service = tryGetService();
		if (service == null)
			throw new CxException("There is no connection to the service");
		return service;
	}

	/**
	 * Unbinds the UI; the service goes on while it holds a session.
	 */
	public static synchronized void closeServiceConnection(Context context) {
		CxServiceConnection connection = _connection;
		// _connection is cleared first, so tryGetService gives null even if unbinding fails.
		_connection = null;
		if (connection != null) {
			try {
				context.getApplicationContext().unbindService(connection);
			} catch (IllegalArgumentException e) {
				CxLog.w(e, "ServiceHelper: the connection was not bound");
			}
		}
	}
}
