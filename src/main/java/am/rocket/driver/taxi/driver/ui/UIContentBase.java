package am.rocket.driver.taxi.driver.ui;

import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.common.service.CxService;
import am.rocket.driver.common.service.CxServiceTask;
import am.rocket.driver.common.ui.CxDialogs;
import am.rocket.driver.common.ui.MainTabs;
import am.rocket.driver.common.ui.ServiceHelper;
import am.rocket.driver.common.utils.CxLog;

import android.content.DialogInterface;
import android.os.ParcelUuid;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/**
 * What the pages of the main tabs reach the service through: calls answered at once
 * (serviceCall...), calls answered later to a callback (startCall), and the session's state. An
 * answer that the session has ended or must restart closes the tabs.
 */
public abstract class UIContentBase {

	/**
	 * The end of a startCall: its results by name and its raw data, or its error (by default shown
	 * as a toast). Its owner is private, so that _owner in a page's callback is the page's own.
	 */
	public static class ServiceCallCB {
		private final UIContentBase _owner;

		public ServiceCallCB(UIContentBase owner) {
			_owner = owner;
		}

		protected void onSuccess(Map<String, Object> data, byte[] raw) {
		}

		protected void onError(String message) {
			_owner.showToast(message);
		}
	}

	protected final MainTabs _activity;
	private final Map<UUID, ServiceCallCB> _calls = new HashMap<UUID, ServiceCallCB>();
	private boolean _failureShown;

	public UIContentBase(MainTabs activity) {
		_activity = activity;
	}

	public MainTabs getActivity() {
		return _activity;
	}

	public void showToast(String text) {
		_activity.showToast(text);
	}

	public void startCall(String methodName, ParamValue... params) {
		startCall(methodName, null, params);
	}

	public void startCall(String methodName, ServiceCallCB callback, ParamValue... params) {
		if (callback == null)
			callback = new ServiceCallCB(this);
		CxService service = ServiceHelper.tryGetService();
		if (service == null) {
			callback.onError("Отсутствует соединение со службой");
			return;
		}
		UUID id = UUID.randomUUID();
		synchronized (_calls) {
			_calls.put(id, callback);
		}
		try {
			service.startCall(new ParcelUuid(id), methodName, new ParameterValuesParcelable(params));
		} catch (RemoteException e) {
			CxLog.w(e, "Unable to start the call {0}", methodName);
			synchronized (_calls) {
				_calls.remove(id);
			}
			callback.onError("Ошибка при выполнении метода " + methodName);
		}
	}

	/**
	 * The service's answer to a startCall, on the UI thread.
	 */
	public void processCallResult(CxServiceTask task, ParameterValuesParcelable values, byte[] raw) {
		ServiceCallCB callback;
		synchronized (_calls) {
			callback = _calls.remove(task.getID());
		}
		if (task.getState() == CxServiceTask.STATE_FAILED && task.isUIExit()) {
			_activity.exit(false);
			return;
		}
		if (callback == null) {
			CxLog.w("UIContent: no callback for {0}", task);
			return;
		}
		if (task.getState() == CxServiceTask.STATE_DONE)
			callback.onSuccess(toMap(values), raw);
		else
			callback.onError(task.getErrorMessage());
	}

	/**
	 * The service's answer, or null (no answer, or the tabs close).
	 */
	public ParameterValuesParcelable serviceCall(String methodName, ParamValue... params) {
		CxService service = ServiceHelper.tryGetService();
		if (service == null) {
			_activity.exit(true);
			return null;
		}
		ParameterValuesParcelable result;
		try {
			result = service.serviceCall(methodName, new ParameterValuesParcelable(params));
		} catch (RemoteException e) {
			CxLog.w(e, "Unable to call {0}", methodName);
			return null;
		}
		String name = result == null || result.getValues().isEmpty() ? null : result.getValues().get(0).getName();
		if ("RESULT_UIExit".equals(name)) {
			_activity.exit(false);
			return null;
		}
		if ("RESULT_UIRestart".equals(name)) {
			_activity.exit(true);
			return null;
		}
		return result;
	}

	/**
	 * The first value of the answer.
	 */
	public Object serviceCallSingle(String methodName, ParamValue... params) {
		ParameterValuesParcelable result = serviceCall(methodName, params);
		return result == null || result.getValues().isEmpty() ? null : result.getValues().get(0).getValue();
	}

	public boolean serviceCallBool(String methodName, ParamValue... params) {
		Object value = serviceCallSingle(methodName, params);
		return value instanceof Boolean && (Boolean) value;
	}

	public Long serviceCallLong(String methodName, ParamValue... params) {
		Object value = serviceCallSingle(methodName, params);
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : null;
	}

	public String serviceCallStr(String methodName, ParamValue... params) {
		Object value = serviceCallSingle(methodName, params);
		return value == null ? null : value.toString();
	}

	public Map<String, Object> serviceCallAsMap(String methodName, ParamValue... params) {
		return toMap(serviceCall(methodName, params));
	}

	private static Map<String, Object> toMap(ParameterValuesParcelable values) {
		if (values == null)
			return null;
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (ParamValue value : values.getValues())
			map.put(value.getName(), value.getValue());
		return map;
	}

	public boolean isServiceActive() {
		return serviceCallBool("Common.IsServiceActive");
	}

	public boolean getModulesReady() {
		return serviceCallBool("Common.IsModulesReady");
	}

	public boolean getIsOnline() {
		return serviceCallBool("Common.IsOnline");
	}

	public Long getIDDriver() {
		return serviceCallLong("Taxi.GetIDDriver");
	}

	/**
	 * A local setting (Params) of the type bool.
	 */
	public boolean getParamBool(String name) {
		return serviceCallBool("Common.GetParam", new ParamValue("NAME", name));
	}

	/**
	 * The service asks for a refresh. A whole refresh first looks at the session: one that has
	 * ended closes the tabs, a failed one is told and restarts them.
	 */
	public void refreshUI(boolean wholeUI) {
		if (_activity.isFinishing())
			return;
		if (wholeUI) {
			if (!isServiceActive()) {
				_activity.exit(false);
				return;
			}
			String failure = serviceCallStr("Common.GetModuleFailure");
			if (failure != null) {
				if (!_failureShown) {
					_failureShown = true;
					CxDialogs.information(_activity, failure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							_activity.exit(true);
						}
					});
				}
				return;
			}
		}
		refreshUI(getIsOnline(), getModulesReady());
	}

	/**
	 * Shows the session's state in the pages.
	 */
	public abstract void refreshUI(boolean isOnline, boolean modulesReady);
}
