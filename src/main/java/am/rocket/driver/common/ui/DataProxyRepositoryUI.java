package am.rocket.driver.common.ui;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.data.GetDataRequestParamsEx;
import am.rocket.driver.common.service.CxService;
import am.rocket.driver.common.service.CxServiceTask;
import am.rocket.driver.common.utils.CxLog;

import android.os.RemoteException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyRepository;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataTransaction;
import ru.cylevel.cx.crossplatform.data.binary.DataTransactionAction;

/**
 * The UI's copies of the service's data proxies. A load goes to the service (CxService.load); a
 * proxy's data is read from the service (getData) once it is loaded, and again each time the service
 * tells that it changed; its last release closes it in the service (closeData). Used on the UI
 * thread only.
 */
public class DataProxyRepositoryUI extends DataProxyRepository {

	private final CxService _service;
	private final Map<UUID, GetDataRequestParamsEx> _loading = new HashMap<UUID, GetDataRequestParamsEx>();

	public DataProxyRepositoryUI(CxService service, DataProxyFactory factory) {
		super(factory);
		_service = service;
	}

	/**
	 * Starts the loads. Returns how many were done at once: their callbacks have run already; the
	 * others end in processLoadDataResponse.
	 */
	public int load(GetDataRequestParamsEx... params) {
		// The service gets requests of its own, as a binder call across processes would give it:
		// it sets its result handler on them.
		GetDataRequestParamsEx[] requests = new GetDataRequestParamsEx[params.length];
		for (int i = 0; i < params.length; i++)
			requests[i] = new GetDataRequestParamsEx(params[i].getProxyType(), params[i].viewName, params[i].instanceID, params[i].isPublic,
					params[i].getParams());
		CxServiceTask[] tasks;
		try {
			tasks = _service.load(requests);
		} catch (RemoteException e) {
			CxLog.w(e, "DataProxyRepositoryUI: unable to start loading");
			for (GetDataRequestParamsEx param : params)
				param.processError(7, "Отсутствует соединение со службой");
			return 0;
		}
		int done = 0;
		for (int i = 0; i < params.length; i++) {
			if (tasks[i].getState() == CxServiceTask.STATE_ACCEPTED)
				_loading.put(tasks[i].getID(), params[i]);
			else if (processLoadDataResponse(params[i], tasks[i]))
				done++;
		}
		return done;
	}

	/**
	 * The end of a load that the service accepted.
	 */
	public void processLoadDataResponse(CxServiceTask task) {
		GetDataRequestParamsEx param = _loading.remove(task.getID());
		if (param == null)
			CxLog.w("DataProxyRepositoryUI: no load for the task {0}", task);
		else
			processLoadDataResponse(param, task);
	}

	private boolean processLoadDataResponse(GetDataRequestParamsEx param, CxServiceTask task) {
		if (task.getState() != CxServiceTask.STATE_DONE) {
			param.processError(6, task.getErrorMessage());
			return false;
		}
		String id = task.getResultResourceID();
		// The service holds one UI use of a proxy: the UI shares its one copy.
		DataProxy proxy = tryGet(id);
		if (proxy != null && reuseProxy(proxy) > 0) {
			param.processDone(proxy);
			return true;
		}
		final DataProxy created = createProxy(param.getProxyType());
		try {
			readData(id, new BinaryRWHelper.ReadAction<Object>() {
				@Override
				public Object read(DataReaderLevel level) throws IOException {
					initializeNewProxy(created, id, level);
					return null;
				}
			});
		} catch (Exception e) {
			CxLog.w(e, "DataProxyRepositoryUI: unable to read the data {0}", id);
			closeData(id);
			param.processError(6, "Ошибка при получении данных");
			return false;
		}
		param.processDone(created);
		return true;
	}

	/**
	 * The service's proxy changed: the UI's copy reads its data again.
	 */
	public void dataChanged(String proxyID) {
		final DataProxy proxy = tryGet(proxyID);
		if (proxy == null || !proxy.isActive())
			return;
		try {
			readData(proxyID, new BinaryRWHelper.ReadAction<Object>() {
				@Override
				public Object read(DataReaderLevel level) throws IOException {
					proxy.reload(level);
					return null;
				}
			});
		} catch (Exception e) {
			CxLog.w(e, "DataProxyRepositoryUI: unable to reload the data {0}", proxyID);
		}
	}

	private void readData(String id, BinaryRWHelper.ReadAction<Object> action) throws IOException, RemoteException {
		byte[] data = _service.getData(id);
		if (data == null)
			throw new IOException("The service has no data " + id);
		BinaryRWHelper.read(data, action);
	}

	private void closeData(String id) {
		try {
			_service.closeData(id);
		} catch (RemoteException e) {
			CxLog.w(e, "DataProxyRepositoryUI: unable to close the data {0}", id);
		}
	}

	@Override
	protected void onProxyReleased(DataProxy proxy) {
		tryRemove(proxy.getID());
		closeData(proxy.getID());
	}

	@Override
	protected void dataProxyChanged(DataProxy proxy, boolean isListDataStructureChanged) {
	}

	/**
	 * The UI's copies are read only: changes go to the server through the service's methods.
	 */
	@Override
	protected void startProcessing(DataTransaction transaction, DataTransactionAction action) {
		action.onError(transaction, "Изменение данных не поддерживается", false);
	}
}
