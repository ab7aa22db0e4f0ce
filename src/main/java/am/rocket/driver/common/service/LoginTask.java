/*
 * Logs in to a server on a background thread and reports the outcome to a logon callback.
 * doInBackground builds a LoginRequestData from positional parameters. On reconnect it tries the
 * first address and, after a successful login, may fetch extra data through a callback. Otherwise
 * it posts to the first address and falls back to the second. The inner Request turns the data
 * into a binary POST to "/Login". onPostExecute maps the server's result code to callback calls,
 * and on success builds the service content and sets up the owning service; the _currentRequest
 * and _firstServerResult fields carry which server answered and whether the fallback ran.
 */
package am.rocket.driver.common.service;

import am.rocket.driver.common.http.CxBinaryHttpRequest;
import am.rocket.driver.common.http.CxRequestResult;
import am.rocket.driver.common.http.RequestHelper;
import am.rocket.driver.common.utils.CxAsyncTask;
import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.gpsservice.GpsService;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.LoginRequestData;
import ru.cylevel.cx.crossplatform.data.communication.LoginResponseData;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.utils.Func4;

public class LoginTask extends CxAsyncTask <Object, String, CxRequestResult <LoginResponseData>> {
	/**
	 * Positions in the params array given to execute; indexes 0 to 4 are read unconditionally,
	 * while index 5 is optional because doInBackground checks params.length first.
	 */
	private static final int PARAM_INDEX_ADDRESS1 = 0;
	private static final int PARAM_INDEX_ADDRESS2 = 1;
	private static final int PARAM_INDEX_LOGIN = 2;
	private static final int PARAM_INDEX_PASSWORD = 3;
	private static final int PARAM_INDEX_EXTRA_DATA = 4;
	private static final int PARAM_INDEX_PREVIOUS_SESSION = 5;

	private int _attemptsCount = 0;
	private final CxServiceLogonCallback _callback;
	private final CxMainService _owner;
	private final boolean _isReconnect;
	private final boolean _hasGPS;
	/**
	 * With one attempt the loop body runs once, so the pause below never fires: it needs a result
	 * from an earlier attempt.
	 */
	private static final int RECONNECT_ATTEMPTS_COUNT = 1;
	private static final int RECONNECT_ATTEMPT_PAUSE_MSEC = 1000;
	/**
	 * Result of the first request made; onPostExecute compares it by identity with the final
	 * result to tell whether the second server was also tried.
	 */
	private CxRequestResult <LoginResponseData> _firstServerResult;
	/**
	 * Last request sent; onPostExecute reads its server address to know which server answered,
	 * both for setup and for disconnecting after cancellation.
	 */
	private Request _currentRequest;
	private String _address1;
	private String _address2;
	/**
	 * Given the RemoteCall URL, session id, user id and GPS flag after a successful reconnect; the
	 * bytes it returns replace the response's extraData.
	 */
	private Func4 <String, String, Long, Boolean, byte []> _reconnectExtraDataRequestCB;
	private LoginRequestData requestData;

	public LoginTask (CxMainService owner, CxServiceLogonCallback callback, boolean isReconnect, Func4 <String, String, Long, Boolean, byte []> reconnectExtraDataRequest) {
		super ();
		_callback = callback;
		_owner = owner;
		_isReconnect = isReconnect;
		// GPS availability is checked only for reconnects, because only the reconnect callback
		// receives it.
		_hasGPS = isReconnect ? GpsService.check (owner) : false;
		_reconnectExtraDataRequestCB = reconnectExtraDataRequest;
	}

	@Override
	protected CxRequestResult<LoginResponseData> doInBackground (Object... params) {
		requestData = new LoginRequestData ();
		requestData.login = ((String) params [PARAM_INDEX_LOGIN]);
		requestData.password = ((String) params [PARAM_INDEX_PASSWORD]);
		requestData.terminalType = LoginRequestData.TT_Android;
		setVersionInfo ();
		requestData.extraData = ((byte []) params [PARAM_INDEX_EXTRA_DATA]);
		// Extra data may be null only when reconnecting with a callback that can supply it after
		// login; every other case with null data throws.
		if ((requestData.extraData == null) && (!_isReconnect || (_reconnectExtraDataRequestCB == null))) {
			throw new CxInvalidOperationException ("OfflineData is not specified");
		}
		_address1 = (String) params [PARAM_INDEX_ADDRESS1];	// first server address
		_address2 = (String) params [PARAM_INDEX_ADDRESS2];	// second server address
		final String previousSessionId = (params.length > PARAM_INDEX_PREVIOUS_SESSION) ? (String) params [PARAM_INDEX_PREVIOUS_SESSION] : null;
		Request rq;
		if (_isReconnect) {
			// Reconnects do not ask the server for extra data; the callback below fetches it
			// instead.
			requestData.requestExtraData = false;
			for (_attemptsCount = 0; _attemptsCount < RECONNECT_ATTEMPTS_COUNT; _attemptsCount++) {
				if (isCancelled ()) {
					CxLog.w ("Reconnecting has canceled");
					return null;
				}
				// The pause applies only between attempts, since the first attempt has no earlier
				// result.
				if (_firstServerResult != null) {
					try {
						Thread.sleep (RECONNECT_ATTEMPT_PAUSE_MSEC);
					} catch (InterruptedException ex) {
						CxLog.w (ex, "Error wile reconnecting attempt sleeping");
					}
				}
				rq = new Request (_address1, 
						requestData, previousSessionId);
				_currentRequest = rq;
				_firstServerResult = RequestHelper.processPost (_owner, rq);
				final LoginResponseData lrd = _firstServerResult.getContent ();
				// Success needs an ok transport result, a parsed body and a successful login;
				// otherwise the loop goes on and the last result is returned after it.
				if (_firstServerResult.isOk () && lrd != null && lrd.isSuccess ()) {
					final Func4 <String, String, Long, Boolean, byte []> req = _reconnectExtraDataRequestCB;
					if (req != null) {
						try {
							lrd.extraData = req.perform (_address1 + "/RemoteCall", lrd.sessionID, lrd.IDUser, _hasGPS);
						} catch (Throwable thr) {
							CxLog.w (thr, "Error while GetAfterLogonInfo");
						}
					}
					return _firstServerResult;
				}
			}
			return _firstServerResult;
		}
		// request to both servers
		requestData.requestExtraData = true;
		rq = new Request (_address1, requestData);
		_currentRequest = rq;
		_firstServerResult = RequestHelper.processPost (_owner, rq);
		if (_firstServerResult.isOk () || _address2 == null) {
			return _firstServerResult;
		}
		rq = new Request (_address2, requestData);
		_currentRequest = rq;
		return RequestHelper.processPost (_owner, rq);
	}

	/**
	 * Fills in the application version code and SDK level; if the package lookup fails, both keep
	 * their defaults and the login is still sent.
	 */
	private void setVersionInfo () {
		requestData.terminalType = LoginRequestData.TT_Android;
		PackageManager pm = _owner.getPackageManager ();
		try {
			PackageInfo pi = pm.getPackageInfo (_owner.getPackageName (), 0);
			requestData.applicationVersion = pi.versionCode;
			requestData.platformVersion = Build.VERSION.SDK_INT;
		} catch (PackageManager.NameNotFoundException ex) {
		}
	}

	/**
	 * Error responses, connection timeouts and read timeouts all yield null content, so the
	 * failure is seen only through the CxRequestResult built by RequestHelper.
	 */
	private class Request extends CxBinaryHttpRequest <LoginResponseData> {
		private String _serverAddress;
		private LoginRequestData _parameters;
		private String _previousSessionID;

		public Request (String serverAddress, LoginRequestData parameters) {
			this (serverAddress, parameters, null);
		}
		public Request (String serverAddress, LoginRequestData parameters, String previousSessionId) {
			super (null);
			_serverAddress = serverAddress;
			_parameters = parameters;
			_previousSessionID = previousSessionId;
		}

		public String getServerAddress () {
			return _serverAddress;
		}

		@Override
		public String getUrl () {
			// For example, address "srv" with previous session "s1" gives "srv/Login?psid=s1";
			// without a previous session it is just "srv/Login".
			String url = _serverAddress + "/Login";
			if (_previousSessionID != null) {
				url += "?psid=" + _previousSessionID;
			}
			return url;
		}

		@Override
		protected void writeParamsData (DataWriterLevel writer) throws IOException {
			_parameters.write (writer);
		}

		@Override
		public LoginResponseData handleErrorResponse (int respCode) {
			CxLog.w ("Error while connecting to the server. Response code: " + respCode);
			return null;
		}

		@Override
		protected LoginResponseData handleResponseSuccess (DataReaderLevel reader) throws IOException {
			LoginResponseData result = new LoginResponseData ();
			result.read (reader);
			return result;
		}

		@Override
		public int getRequestTimeout () {
			// Milliseconds, so each login request may wait up to one minute.
			return 60000;
		}

		@Override
		public LoginResponseData handleConnectionTimeout (Throwable cause) {
			return null;
		}

		@Override
		public LoginResponseData handleReadTimeout (Throwable cause) {
			return null;
		}
	}

	public CxMainService getOwner () {
		return _owner;
	}

	@Override
	protected void onPostExecute (CxRequestResult <LoginResponseData> requestResult) {
		super.onPostExecute (requestResult);
		// If the task was cancelled after a successful login, the session just opened is closed on
		// the server that answered, so it is not left active.
		if (isCancelled ()) {
			CxLog.w ("Connecting has canceled");
			final LoginResponseData lrd = requestResult.getContent ();
			if (requestResult.isOk () && lrd.isSuccess () && lrd.sessionID != null) {
				CxServerConnection.startDisconnectTask (_owner, _currentRequest.getServerAddress (), lrd.sessionID);
			}
			return;
		}
		// Only a result of 1 is treated as carrying a response to dispatch on; any other value is
		// reported as a connection failure below.
		if (requestResult.getResult () == 1) {
			final LoginResponseData result = requestResult.getContent ();
			try {
				switch (result.resultCode) {
				case LoginResponseData.LR_Ok:	// logon succeeded
					try {
						final String sessionID = result.sessionID;
						final String server = _currentRequest.getServerAddress ();
						final int applicationType = requestData.applicationType;
						final long roleID = requestData.role;
						final String login = requestData.login;
						final String pass = requestData.password;
						// Identity comparison: when the answering address is the same String
						// object as _address1, the other server is _address2, otherwise _address1.
						final String anotherServer = (server == _address1) ? _address2 : _address1;
						// Creation may throw the specific exceptions caught below; each handler
						// reports to the callback and returns, so processOK is skipped.
						final ApplicationServiceContent content = ServiceContentFactory.create (applicationType, roleID, login, pass, server, anotherServer, sessionID, result.extraData, _owner);
						getOwner ().setup (sessionID, server, result.serverTime, requestData.login, requestData.password, requestData.role, content);
					} catch (CxInvalidPostLogonRequestResult ex) {
						CxLog.w (ex, "Error while processing logon result");
						final String uiMessage = ex.getUIMessage ();
						if (_callback != null) {
							_callback.processError (
									"Ошибка при подключении к серверу:\n" + ((uiMessage == null || uiMessage.length () <= 0) ?
											"Некорректный результат пост-авторизационного запроса" :
											uiMessage));
						}
						return;
					} catch (CxServiceContentInitializeException ex) {
						CxLog.w (ex, "Unable to initialize ServiceContent");
						if (_callback != null) {
							final String message;
							if (ex.getInnerMessage () == null) {
								message = "Ошибка при инициализации приложения";
							} else {
								message = "Ошибка при инициализации приложения:\n" + ex.getInnerMessage ();
							}
							_callback.processError (message);
						}
						return;
					} catch (CxServiceContentUpdateRequiredException ex) {
						CxLog.w (ex, "Unable to initialize ServiceContent (update required)");
						if (_callback == null) {
							return;
						}
						_callback.processUpdateRequired ();
						return;
					} catch (Exception ex) {
						CxLog.w (ex, "Error while processing logon result");
						if (_callback != null) {
							_callback.processError ("Ошибка при обработке результата подключения");
						}
						return;
					}
					// Reached only when content creation and setup both finished without an
					// exception.
					if (_callback != null) {
						_callback.processOK ();
					}
					break;
				case LoginResponseData.LR_Invalid:
					if (_callback != null) {
						_callback.processInvalidPassword ();
					}
					break;
				case LoginResponseData.LR_SecondLogon:
					if (_callback != null) {
						_callback.processSecondLogon ("Под данной учетной записью уже произведен вход в систему, повторите попытку через 30 секунд");
					}
					break;
				case LoginResponseData.LR_OldProtocolVersion:
					if (_callback != null) {
						_callback.processUpdateRequired ();
					}
					break;
				case LoginResponseData.LR_UnknownProtocolVersion:
					if (_callback != null) {
						_callback.processError ("Версия сервера не совместима с версией данного приложения");
					}
					break;
				case LoginResponseData.LR_Failed:
					if (_callback != null) {
						_callback.processError ("Ошибка при подключении к серверу:\n" + result.errorMessage);
					}
					break;
				default:
					CxLog.w ("Unsupported login result code: " + result.resultCode);
					if (_callback != null) {
						_callback.processError ("Ошибка при подключении к серверу. Некорректный результат подключения: " + result.resultCode);
					}
					break;
				}
			} catch (RemoteException ex) {
				CxLog.d (10, ex, "Error while callback to UI");
			}
		} else if (_callback == null) {
			return;
		} else if (_firstServerResult != requestResult) {
			try {
				_callback.processError ("Не удалось подключиться ни к одному серверу");
			} catch (RemoteException ex) {
				CxLog.d (10, ex, "Error while callback to UI");
			}
		} else {
			try {
				_callback.processError ("Не удалось подключиться к серверу");
			} catch (RemoteException ex) {
				CxLog.d (10, ex, "Error while callback to UI");
			}
		}
	}
}
