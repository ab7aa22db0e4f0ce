package am.rocket.driver.common.service;

import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.common.utils.CxLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;

/**
 * A session content made of modules. Its methods are found by name: a sync method answers at once;
 * startCall runs an async method, or a sync one, and sends any other name to the server as a
 * remote call. The UI is told to refresh through the service.
 */
public abstract class ServiceContentBase extends ApplicationServiceContent {

	protected ServiceModule[] _modules;
	protected boolean _isClosed;
	private final Map<String, SyncCallMethod> _syncMethods = new HashMap<String, SyncCallMethod>();
	private final Map<String, AsyncCallMethod> _asyncMethods = new HashMap<String, AsyncCallMethod>();
	private boolean _isOnline = true;
	private ServiceModule _failedModule;
	private String _moduleFailureCause;

	/**
	 * Tells which modules are not ready yet (null when all are).
	 */
	protected final SyncCallMethod _methodGetModuleProcessingInfo = new SyncCallMethod() {
		@Override
		public void perform(ParamValue[] params, ParameterValuesParcelable result) {
			StringBuilder info = new StringBuilder();
			ServiceModule[] modules = _modules;
			if (modules != null)
				for (ServiceModule module : modules)
					if (!module.isReady())
						info.append(info.length() == 0 ? "" : ", ").append(module.getClass().getSimpleName());
			result.getValues().add(new ParamValue("Result", info.length() == 0 ? null : "Загрузка: " + info));
		}
	};

	protected abstract void registerSyncMethods(Map<String, SyncCallMethod> methods);

	protected abstract void registerAsyncMethods(Map<String, AsyncCallMethod> methods);

	/**
	 * Called once the modules exist, before their methods are registered.
	 */
	protected void onCreateModules(ServiceModule[] modules) {
	}

	/**
	 * Fills the method maps from the content and its modules.
	 */
	protected void initHandlers() {
		synchronized (_syncMethods) {
			_syncMethods.clear();
			_asyncMethods.clear();
			registerSyncMethods(_syncMethods);
			registerAsyncMethods(_asyncMethods);
		}
	}

	public boolean isModulesReady() {
		ServiceModule[] modules = _modules;
		if (modules == null)
			return false;
		for (ServiceModule module : modules)
			if (!module.isReady())
				return false;
		return true;
	}

	public boolean isOnline() {
		return _isOnline;
	}

	public ServiceModule getFailedModule() {
		return _failedModule;
	}

	public String getModuleFailureCause() {
		return _moduleFailureCause;
	}

	/**
	 * A module can't go on: the UI is told, and restarts.
	 */
	public void setModuleFailure(ServiceModule module, String cause) {
		CxLog.w("Module failure (Module: {0}, Cause: {1})", module, cause);
		_failedModule = module;
		_moduleFailureCause = cause;
		refreshUIEmergency(isOnline(), false);
	}

	public void refreshUI() {
		CxMainService service = getService();
		if (service != null)
			service.refreshUI(false);
	}

	/**
	 * The online state changed, a module failed or the session closes: the whole UI is refreshed.
	 */
	public void refreshUIEmergency(boolean isOnline, boolean isModulesReady) {
		_isOnline = isOnline;
		CxLog.w("ServiceContent: emergency UI refresh (Online: {0}, ModulesReady: {1})", isOnline, isModulesReady);
		CxMainService service = getService();
		if (service != null)
			service.refreshUI(true);
	}

	@Override
	public ParameterValuesParcelable serviceCall(String methodName, ParamValue[] params) {
		SyncCallMethod method;
		synchronized (_syncMethods) {
			method = _syncMethods.get(methodName);
		}
		if (method == null) {
			CxLog.w("ServiceContent.serviceCall: method {0} is not found", methodName);
			return null;
		}
		ParameterValuesParcelable result = new ParameterValuesParcelable();
		method.perform(params == null ? new ParamValue[0] : params, result);
		return result;
	}

	@Override
	public void startCall(final UUID taskID, String methodName, ParameterValuesParcelable params) {
		ParamValue[] values = params == null ? new ParamValue[0] : params.createValuesArray();
		AsyncCallMethod asyncMethod;
		SyncCallMethod syncMethod;
		synchronized (_syncMethods) {
			asyncMethod = _asyncMethods.get(methodName);
			syncMethod = _syncMethods.get(methodName);
		}
		final CxMainService service = getService();
		if (asyncMethod != null)
			asyncMethod.perform(taskID, values);
		else if (syncMethod != null) {
			ParameterValuesParcelable result = new ParameterValuesParcelable();
			syncMethod.perform(values, result);
			service.callSuccess(taskID, result.createValuesArray(), null);
		} else
			startRemoteCall(taskID, methodName, values);
	}

	/**
	 * Sends the call to the server; its answer goes to the UI's task.
	 */
	public void startRemoteCall(final UUID taskID, String methodName, ParamValue... values) {
		final CxMainService service = getService();
		RemoteCall call = new RemoteCall(taskID, methodName, values) {
			@Override
			public void processResult(ParamValue[] results, byte[] rawData) {
				service.callSuccess(taskID, results, rawData);
			}

			@Override
			public void processError(String message, boolean isConnectionError) {
				service.callFailed(taskID, message, false);
			}
		};
		startRemoteCall(call);
	}

	/**
	 * Sends a module's own call to the server: the call hears the answer.
	 */
	public void startRemoteCall(RemoteCall call) {
		CxMainService service = getService();
		CxServerConnection connection = service.getConnection();
		if (connection == null)
			CxServerConnection.processRemoteCallNoConnection(call);
		else
			connection.startRemoteCall(service, call);
	}
}
