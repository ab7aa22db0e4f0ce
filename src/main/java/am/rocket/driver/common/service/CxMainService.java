package am.rocket.driver.common.service;

import am.rocket.driver.common.utils.CxLog;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/**
 * The app's background service: holds the session (its connection to the taxi server and its
 * content) while the UI comes and goes, and shows a notification while no UI is attached.
 */
public class CxMainService extends Service {

	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL = "service";
	private static final int RECONNECT_DELAY_MSEC = 5000;

	private Handler _handler;
	private CxServiceImpl _binder;
	private CxServerConnection _connection;
	private ApplicationServiceContent _content;
	private boolean _isDisconnected;

	@Override
	public void onCreate() {
		super.onCreate();
		_handler = new Handler(getMainLooper());
		_binder = new CxServiceImpl(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}

	@Override
	public void onDestroy() {
		disconnect();
		try {
			_binder.close();
		} catch (IOException e) {
			CxLog.w(e, "Error while closing the service binder");
		}
		super.onDestroy();
	}

	public Handler getHandler() {
		return _handler;
	}

	public boolean postDelayed(Runnable task, long delayMillis) {
		return _handler.postDelayed(task, delayMillis);
	}

	public CxServerConnection getConnection() {
		return _connection;
	}

	public ApplicationServiceContent getContent() {
		return _content;
	}

	/**
	 * Whether the session was ended by disconnect (the UI must exit).
	 */
	public boolean isDisconnected() {
		return _isDisconnected;
	}

	/**
	 * Starts the session that a login opened: the content takes over from the previous one, the
	 * connection starts the callback requests, and the content's modules are made.
	 */
	public void setup(String sessionID, String server, Date serverTime, String login, String password, long role,
			ApplicationServiceContent content) {
		CxLog.w("Service: setup (Server: {0}, ServerTime: {1}, Role: {2})", server, serverTime, role);
		ApplicationServiceContent oldContent = _content;
		CxServerConnection oldConnection = _connection;
		content.attach(this);
		_content = content;
		_isDisconnected = false;
		if (oldConnection != null) {
			try {
				oldConnection.close();
			} catch (IOException e) {
				CxLog.w(e, "Error while closing the previous connection");
			}
		}
		if (oldContent != null && oldContent != content)
			oldContent.close(false);
		_connection = new CxServerConnection(this, server, sessionID, login, password, content.getFactory(), content);
		_connection.getDataProxyRepository().setCallback(this);
		content.createModules();
		_connection.getDataProxyRepository().enableGetData();
		refreshUI(true);
	}

	/**
	 * Ends the session: the server is told, the content closes for good.
	 */
	public void disconnect() {
		CxLog.w("Service: disconnect");
		_isDisconnected = true;
		CxServerConnection connection = _connection;
		ApplicationServiceContent content = _content;
		_connection = null;
		_content = null;
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				CxLog.w(e, "Error while closing the connection");
			}
		}
		if (content != null)
			content.close(true);
		hideNotification();
	}

	/**
	 * The content is told, and the session logs in again (reconnect) until it is back or the
	 * server refuses it.
	 */
	public void connectionLost() {
		CxLog.w("Service: connection to the server is lost");
		ApplicationServiceContent content = _content;
		if (content != null) {
			content.connectionLost();
			reconnect();
		}
	}

	private final Runnable _reconnect = new Runnable() {
		@Override
		public void run() {
			reconnect();
		}
	};

	/**
	 * The reconnect's outcome: a refusal is told to the content, a failure tries again later. A
	 * success has already set the session up again.
	 */
	private final CxServiceLogonCallback _reconnectCallback = new CxServiceLogonCallback.Stub() {
		@Override
		public void processOK() {
			CxLog.w("Service: reconnected");
		}

		@Override
		public void processInvalidPassword() {
			if (_content != null)
				_content.reconnectRequiresPassword();
		}

		@Override
		public void processUpdateRequired() {
			if (_content != null)
				_content.reconnectRequiresUpdate();
		}

		@Override
		public void processSecondLogon(String message) {
			processError(message);
		}

		@Override
		public void processError(String message) {
			CxLog.w("Service: reconnect failed ({0}), next try in {1} ms", message, RECONNECT_DELAY_MSEC);
			_handler.postDelayed(_reconnect, RECONNECT_DELAY_MSEC);
		}
	};

	/**
	 * Logs in again to the lost session's server, with its session ID (psid) and the content's
	 * offline data; the after-logon data comes through a remote call in the new session.
	 */
	private void reconnect() {
		CxServerConnection connection = _connection;
		if (_isDisconnected || _content == null || connection == null || connection.isOnline())
			return;
		try {
			byte[] extraData = ServiceContentFactory.getAfterLogonRequestData(this, _reconnectCallback, connection.getAddress(), null,
					connection.getLogin(), null);
			new LoginTask(this, _reconnectCallback, true, ServiceContentFactory::requestAfterLogonData).safeExecute(connection.getAddress(), null,
					connection.getLogin(), connection.getPassword(), extraData, connection.getSessionID());
		} catch (Exception e) {
			CxLog.w(e, "Service: unable to start reconnecting");
			_handler.postDelayed(_reconnect, RECONNECT_DELAY_MSEC);
		}
	}

	/**
	 * A proxy the UI holds has changed: the UI reads it again.
	 */
	public void dataProxyChanged(DataProxy proxy, boolean isListDataStructureChanged) {
		_binder.notifyUIDataChanged(proxy.getID());
	}

	public void refreshUI(boolean wholeUI) {
		_binder.refreshUI(wholeUI, false);
	}

	public void callSuccess(UUID taskID, ParamValue[] values, byte[] rawData) {
		_binder.callSuccess(taskID, values, rawData);
	}

	public void callFailed(UUID taskID, String message, boolean uiExit) {
		_binder.callFailed(taskID, message, uiExit);
	}

	/**
	 * A message for the driver, shown by the attached UI.
	 */
	public void notifyUI(String icon, String message) {
		_binder.notify(icon, message);
	}

	/**
	 * While no UI is attached to a running session, a notification tells that the app works and
	 * opens it.
	 */
	public void showNotification() {
		if (_content == null)
			return;
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Служба", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		} else
			builder = new Notification.Builder(this);
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (intent != null)
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
		manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getApplicationInfo().loadLabel(getPackageManager())).setContentText("Приложение работает")
				.setOngoing(true).build());
	}

	public void hideNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
