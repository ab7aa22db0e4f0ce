package am.rocket.driver.common.service;

import am.rocket.driver.common.utils.CxLog;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.Date;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;

/**
 * The app's background service: holds the session (its connection to the taxi server and its
 * content) while the UI comes and goes.
 */
public class CxMainService extends Service {

	private Handler _handler;
	private CxServerConnection _connection;
	private ApplicationServiceContent _content;

	@Override
	public void onCreate() {
		super.onCreate();
		_handler = new Handler(getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public Handler getHandler() {
		return _handler;
	}

	public CxServerConnection getConnection() {
		return _connection;
	}

	public ApplicationServiceContent getContent() {
		return _content;
	}

	/**
	 * Starts the session that a login opened: its connection, which starts the callback requests,
	 * and its content.
	 */
	public void setup(String sessionID, String server, Date serverTime, String login, String password, long role,
			ApplicationServiceContent content) {
		CxLog.w("Service: setup (Server: {0}, ServerTime: {1}, Role: {2})", server, serverTime, role);
		_content = content;
		_connection = new CxServerConnection(this, server, sessionID, login, password, content.getFactory(), content);
		_connection.getDataProxyRepository().setCallback(this);
		_connection.getDataProxyRepository().enableGetData();
	}

	/**
	 * A proxy the UI holds has changed.
	 */
	public void dataProxyChanged(DataProxy proxy, boolean isListDataStructureChanged) {
		CxLog.d(30, "Service: DataProxy changed (Proxy: {0}, StructureChanged: {1})", proxy, isListDataStructureChanged);
	}

	public void connectionLost() {
		CxLog.w("Service: connection to the server is lost");
	}
}
