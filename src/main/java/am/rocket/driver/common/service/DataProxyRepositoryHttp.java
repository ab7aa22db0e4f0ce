/*
 * Keeps data proxies cached by view name and parameters, and loads missing ones from the server in
 * batches through a shared connection. While a GetData batch is running, or before enableGetData
 * is called, load requests wait in a queue, and an equal request rides along as a clone of the
 * queued one. processGetDataResult reads each batch positionally into proxies, runs the callbacks,
 * serves queued requests from the cache and sends the rest as the next batch. Server change pushes
 * from the callback channel are applied and forwarded for proxies the UI holds; pushes that arrive
 * during a GetData are cached and replayed after its result or error. Shared lists are guarded by
 * this object's monitor, and connection state by the connection's monitor, taken in that order.
 */
package am.rocket.driver.common.service;

import am.rocket.driver.common.data.DataActionCallback;
import am.rocket.driver.common.data.DataProxyRepositoryCache;
import am.rocket.driver.common.data.GetDataRequestParamsEx;
import am.rocket.driver.common.data.GetDataRequestParamsTyped;
import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.common.http.CxRequestResult;
import am.rocket.driver.common.utils.CxLog;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.DataReader;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataTransaction;
import ru.cylevel.cx.crossplatform.data.binary.DataTransactionAction;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;
import ru.cylevel.cx.crossplatform.data.communication.CallbackResponseData;
import ru.cylevel.cx.exception.CxException;
import ru.cylevel.cx.exception.CxInvalidOperationException;
import ru.cylevel.cx.utils.CxCollections;

public class DataProxyRepositoryHttp extends DataProxyRepositoryCache{

	/**
	 * IDs of proxies reported through onProxyReleased. An ID leaves the list when its proxy is
	 * reused again, or when getDestroyedNames drains the list.
	 */
	private List<String> _destroyedIDs = new ArrayList<String>();
	/**
	 * One reader is shared by all callback responses, and handleCBResponseData resets it in a
	 * finally block so the next response starts from a clean state.
	 */
	private final DataReader _cbResponseReader = new DataReader();
	private CxServerConnection _connection;
	/**
	 * Requests held while a GetData is active or loading is not yet enabled. Entries are unique
	 * under SELECTOR_EQUAL_GET_DATA_PARAM, because later equal requests are attached as clones
	 * instead of being added.
	 */
	private List<GetDataRequestParamsEx> _getDataQueue = new ArrayList<GetDataRequestParamsEx>();
	/**
	 * Stays false until enableGetData, so every earlier load is only queued.
	 */
	private boolean _allowGetData = false;
	/**
	 * Only connectionLost writes this field, and it only ever sets it to false, so the loss is
	 * reported once.
	 */
	private boolean _isOnline = true;
	private CxMainService _callback;
	/**
	 * Proxies held by the UI. Membership decides whether dataProxyChanged is forwarded to
	 * _callback, and each entry is released at most once by releaseProxyFromUI.
	 */
	private List<DataProxy> _uiUsedProxy = new ArrayList<DataProxy>();
	/**
	 * Raw callback responses that arrived during a GetData, replayed in arrival order once that
	 * GetData ends.
	 */
	private List<byte[]> _cachedCBResponseQueue;

	public DataProxyRepositoryHttp(CxServerConnection connection, DataProxyFactory factory) {
		super(factory);
		_connection = connection;
		_cachedCBResponseQueue = new ArrayList<byte[]>();
	}
	
	/**
	 * The first call flushes the whole queue as one batch. Later calls do nothing. Because
	 * _allowGetData is already true when startLoad runs, the batch either starts or, if a GetData
	 * is active, goes back into the queue.
	 */
	public synchronized void enableGetData()
	{
		if (!_allowGetData) {
			_allowGetData = true;
			int size = _getDataQueue.size();
			if (size > 0) {
				// The queue is copied and cleared before startLoad, because startLoad may add
				// these same requests back to it.
				GetDataRequestParamsEx[] array = _getDataQueue.toArray(new GetDataRequestParamsEx[size]);
				_getDataQueue.clear();
				startLoad(array);
			}
		}
		
	}
	
	/**
	 * Returns false when a cached proxy was reused and the callback already ran synchronously.
	 * Otherwise it returns startLoad's result. Null params become EMPTY_PARAMS so that the cache
	 * lookup and the later registration use the same key.
	 */
	public synchronized <TProxy> boolean load(String proxyType, String viewName, boolean isPublic, ParameterValuesParcelable params, DataActionCallback<TProxy> callback)
	{
		if (params == null)
			params = GetDataRequestParamsEx.EMPTY_PARAMS;
		DataProxy item = getExisting(viewName, params);
		if (item != null) {

			CxLog.d(20, "DataProxy reusing (ViewName: {0} IsPublic: {1} ViewID {2})", viewName,isPublic, item.getID());
			reuseProxy(item);

			// The success callback runs here while the repository lock is still held.
			callback.onSuccess((TProxy) item);
			return false;
		} else {

			DataProxy proxy;
			try{
				proxy = createProxy(proxyType);
			}
			catch(ClassCastException e) {
				throw new CxException(e,"Unable to cast created DataProxy to destination class");
			}
			proxy.toString();

			// The fresh proxy is only a destination: it gets its ID and data when
			// processGetDataResult initializes it.
			GetDataRequestParamsTyped<TProxy> param = new GetDataRequestParamsTyped<TProxy>(proxy, callback,null, viewName, isPublic, params);
			return startLoad(new GetDataRequestParamsEx[]{param});
		}
	}


	/**
	 * Reused items get STATE_DONE and count as done. The others get a new destination proxy and
	 * STATE_ACCEPTED, and are loaded later through the handler.
	 */
	protected synchronized CxServiceTask[] loadForUI(GetDataRequestParamsEx[] params, Handler handler) {
		int length = params.length;
		CxServiceTask[] result = new CxServiceTask[length];
		
		int successItemsCount = 0;
		for (int i = 0; i < params.length; i++) {
			GetDataRequestParamsEx param = params[i];
			String viewName = param.viewName;
			ParameterValuesParcelable paramsValues = param.getParams();

			CxServiceTask task = new CxServiceTask();
			DataProxy item = getExisting(viewName, paramsValues);

			if (item != null) {
				CxLog.d(20, "Service: DataProxy reusing for UI. Proxy: {0} Params: {1}", item, param);
				// Passing true and false adds the proxy to _uiUsedProxy and raises its reuse
				// count, but only the first time it joins the UI list.
				reuseProxyInternal(item, true, false);
				successItemsCount++;
				// already loaded
				task.setState(CxServiceTask.STATE_DONE);
				task.setResultResourceID(item.getID());
			}
			else {
				DataProxy proxy = createProxy(param.getProxyType());
				CxLog.d(30, "Service: Created destination DataProxy for UI Proxy: {0} Params: {1}", proxy, param);
				param.setDestination(proxy);
				// accepted for loading
				task.setState(CxServiceTask.STATE_ACCEPTED);
			}
			
			result[i] = task;
		}
		
		// For example, with three params of which one was reused, successItemsCount is 1, so the
		// two accepted items are collected and posted.
		if (successItemsCount < length) {
			//we have one or more items to load
			final List<GetDataRequestParamsEx> list = getAcceptedGetDataParams(params, result, successItemsCount);
			if (list != null) {
				CxLog.d(20, "Service: Will start load data for UI. Params: " + list);
				// Loading is deferred to the handler, so the tasks are returned before any request
				// starts. checkExistingAndStartLoad looks in the cache again because another load
				// may have filled it in the meantime.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						checkExistingAndStartLoad(list);
					}
				});
			}
		}
		
		return result;
	}
	
	/**
	 * Unlike load, this never contacts the server. A missing proxy is initialized locally with a
	 * null reader under a generated ID, then registered under viewName and params, so later
	 * lookups with the same key reuse it.
	 */
	public synchronized <TProxy extends DataProxy> TProxy getExistingOrCreateProxy(String proxyType, String viewName, ParameterValuesParcelable params) {
		if (params == null)
			params = GetDataRequestParamsEx.EMPTY_PARAMS;
		DataProxy item = getExisting(viewName, params);
		
		if (item != null) {
			CxLog.d(20, "DataProxyRepositoryHttp.getExistingOrCreateProxy: DataProxy reusing (ViewName: {0} ViewID {1})", viewName, item.getID());
			reuseProxy(item);
			return (TProxy) item;
		}
		
		DataProxy proxy;
		try{
			proxy = createProxy(proxyType);
		}
        catch(ClassCastException e) {
			throw new CxException(e,"DataProxyRepositoryHttp.getExistingOrCreateProxy: Unable to cast created DataProxy to destination class");
		}
		
		// For example, viewName "Orders" gives "TempView_Orders" followed directly by a random
		// UUID string, with no separator between them.
		String id = "TempView_" + viewName + UUID.randomUUID().toString();
		try {
			initializeNewProxy(proxy, id, viewName, params, null);
		} catch (Exception e) {
			throw new CxException(
					e,
					"DataProxyRepositoryHttp.getExistingOrCreateProxy: Unable to initialize proxy (ViewName: {0})",
					viewName);
		}

        putProxyToMaps(proxy, viewName, params);
		
		CxLog.d(30, "DataProxyRepositoryHttp.getExistingOrCreateProxy: DataProxy initialized (InstanceID: {0})",id);
		return (TProxy)proxy;
	}
	
	/**
	 * Mutates the given list: each request the cache can already satisfy is completed with its
	 * done callback and removed. The remainder goes to startLoad. Returns false when nothing is
	 * left to load. Both monitors are reentrant, so startLoad's own locking succeeds.
	 */
	protected synchronized boolean checkExistingAndStartLoad(List<GetDataRequestParamsEx> params) {
		synchronized (_connection) {
			
			for (Iterator<GetDataRequestParamsEx> i = params.iterator(); i.hasNext(); ) {
				GetDataRequestParamsEx item = i.next();
				DataProxy proxy = getExisting(item.viewName, item.getParams());
				if (proxy != null) {
					CxLog.d(20, "Service: DataProxy reusing for UI. Proxy: {0} Params: {1}", proxy, item);
					item.setDestination(proxy);
					reuseProxyInternal(proxy, true, false);
					processDone(item, proxy);
					i.remove();
				}
				
			}
			
			if (!params.isEmpty())
				return startLoad(params.toArray(new GetDataRequestParamsEx[params.size()]));
			return false;
		}
	}
	
	/**
	 * Returns true when the requests are queued or started, and false only when the connection
	 * refuses to start, in which case every item has already received error 7.
	 */
	protected synchronized boolean startLoad(GetDataRequestParamsEx[] params)
	{
		synchronized (_connection) {
			if (_connection.isGetDataActive() || !_allowGetData) {
				for (int i = 0; i < params.length; i++) {
						
					GetDataRequestParamsEx param = params[i];
					// When an equal request is already waiting, this one is attached as its clone,
					// receiving the same outcome without a second server item.
					GetDataRequestParamsEx queued = CxCollections.first(_getDataQueue, param, SELECTOR_EQUAL_GET_DATA_PARAM);
					if (queued != null) {
						queued.attachClone(param);
						CxLog.d(20, "Loading is queued as clone: " + param);
					} else {
						_getDataQueue.add(param);
						CxLog.d(20, "Loading is queued: " + param);
					}
					
				}
				return true;
			}
			
			CxLog.d(20, "Loading is starting. Items: " + Arrays.toString(params));
			return startGetDataWithOnlineCheck(params);
		}

	}


	/**
	 * If the connection refuses to start, every item and its clones get error code 7. A throwing
	 * callback is only logged, so the remaining items are still notified.
	 */
	protected boolean startGetDataWithOnlineCheck(GetDataRequestParamsEx[] params) {
		if (!_connection.startGetData(params)) {
			for (GetDataRequestParamsEx item : params) {
				try {
					processError(item, 7, "Отсутствует подключение к серверу");
				} catch (Throwable e) {
					CxLog.w(e, "Error while GetDataRequestParamsEx.processError. Param: {0}", item);
				}
			}
			return false;
		}
		return true;
	}

	protected DataProxy getByInstanceID(String instanceID) {
		return tryGet(instanceID);
	}
	
	/**
	 * Returns null when all items were reused. Otherwise it keeps only the items whose task is in
	 * STATE_ACCEPTED, in their original order.
	 */
	private List<GetDataRequestParamsEx> getAcceptedGetDataParams(GetDataRequestParamsEx[] params, CxServiceTask[] tasks, int successCount) {
		int size = params.length - successCount;
		if (size == 0)
			return null;
		List<GetDataRequestParamsEx> result = new ArrayList<GetDataRequestParamsEx>(params.length - successCount);
		for (int i = 0; i < params.length; i++) {
			CxServiceTask task = tasks[i];
			if (task != null) {
				if (task.getState() == CxServiceTask.STATE_ACCEPTED)
					result.add(params[i]);
			}
		}
		return result;
	}

	/**
	 * The response holds one entry per item, in the order sent. Each entry has an int code, where
	 * 1 means success. A failure adds a message. A success adds an instance ID, only when the item
	 * has none, followed by a nested level with the proxy data. After parsing, callbacks run,
	 * queued requests are served from the cache or sent as the next batch, and cached callback
	 * responses are replayed.
	 */
	protected void processGetDataResult(GetDataRequestParamsEx[] items, byte[] result) {
		List<GetDataRequestParamsEx> done;
		synchronized (this)
		{
			CxLog.d(20, "processGetDataResult START (Items count: {0})",items!=null?items.length:null);

			ByteArrayInputStream stream = new ByteArrayInputStream(result);
			try {
				DataReader reader = new DataReader();
				reader.setStream(stream);
				int resultCode;
				String resultMessage;
				String instanceID;
				DataReaderLevel readerLevel = reader.get();
				int length = items.length;
	
				for (int i = 0; i < length; i++) {
					GetDataRequestParamsEx item = items[i];
					CxLog.d(30, "Processing: {0}", item);
					boolean isOK;
					try {
						resultCode = readerLevel.readInt();
						isOK = resultCode == 1;
						// For example, code 1 reads no message. Any other code reads a message
						// string and nothing more, so the next item's code follows immediately.
						if (!isOK)
							resultMessage = readerLevel.readString();
						else
							resultMessage = null;
					}catch(IOException e) {
						throw new CxException(e, "Error while reading GetData result code and message");
					}
					
					if (isOK) {
						try {
							// An item that already carries an instance ID has no ID field in the
							// response, so none is read.
							if (item.instanceID != null)
								instanceID = item.instanceID;
							else {
								instanceID = readerLevel.readString();
								item.instanceID = instanceID;
							}
						} catch (IOException e) {
							throw new CxException(e,"Error while reading new DataProxy ID");
						}
						
						try {
							DataProxy proxy = item.getDestination();
							CxLog.d(30, "DataProxy before initialize (InstanceID: {0} ViewName: {1} Params: {2})", instanceID,item.viewName,item.getParams());

							DataReaderLevel proxyLevel = readerLevel.getReader().get();
							// Initialization runs only when the response carries a data level for
							// this item, and the level is released after use.
							if (proxyLevel != null)	{
								initializeNewProxy(proxy, instanceID, item.viewName, item.getParams(), proxyLevel);
								proxyLevel.release();
							}
							CxLog.d(30, "DataProxy initialized (InstanceID: {0})",proxy.getID());
							CxLog.d(20, "DataProxy loaded (Item: {0}, Param: {1})",proxy,item);

							// Registration makes later getExisting calls with the same view name
							// and params find this proxy.
							putProxyToMaps(proxy, item.viewName, item.getParams());
						} catch (IOException e) {
							throw new CxException(e, "Error while initializing new DataProxy. ID: " + instanceID + " Param: "
									+ item);
						}
	
					} else {
						CxLog.d(10, "DataProxy loading error (ResultCode: {0} Message: {1}, Param: {2})",resultCode, resultMessage, item);
						item.setError(resultCode, resultMessage);
					}
				}
				reader.reset();
			}
			finally{
				try {
					stream.close();
				} catch (IOException e) {
					CxLog.w(e,"Error while closing temporary ByteArrayInputStream");
				}
			}
			// Done and error callbacks for the batch items and their clones run here, still inside
			// the lock.
			processLoadResult(items);
			
			done = new ArrayList<GetDataRequestParamsEx>();
			if (!_getDataQueue.isEmpty()) {

				for (Iterator<GetDataRequestParamsEx> iterator = _getDataQueue.iterator(); iterator.hasNext();) {
					GetDataRequestParamsEx param = iterator.next();
					DataProxy item;
					// A queued request with an instance ID is matched by that ID. Otherwise it is
					// matched by view name and parameters.
					if (param.instanceID == null)
						item = getExisting(param.viewName, param.getParams());
					else
						item = tryGet(param.instanceID);
					
					if (item != null) {
						CxLog.d(20, "Queued DataProxy loading: Corresponding item found (Item: {0} Parameters: {1})",item, param.getParams());
						done.add(param);
						// The reuse count rises once for the request and once for each of its
						// clones.
						reuseProxy(item);
						param.setDestination(item);
						GetDataRequestParamsEx[] clones = param.getClones();
						for (int c = 0; clones != null && c < clones.length; c++) {
							done.add(clones[c]);
							reuseProxy(item);
							clones[c].setDestination(item);
						}
						iterator.remove();
					} else
						CxLog.d(20, "Queued DataProxy loading: Corresponding items not found (Parameters: {0})", param.getParams());
				}
			}
			
			// Requests still unserved are sent as a fresh batch directly rather than through
			// startLoad, since the queue was just emptied here.
			if (!_getDataQueue.isEmpty()) {
				GetDataRequestParamsEx[] array = new GetDataRequestParamsEx[_getDataQueue.size()];
				_getDataQueue.toArray(array);
				_getDataQueue.clear();
				startProcessingGetDataQueue(array);
			}
		}

		// callbacks of queued requests (and their clones) that were satisfied by already loaded items are called outside the lock
		for (Iterator<GetDataRequestParamsEx> iterator = done.iterator(); iterator.hasNext();) {
			GetDataRequestParamsEx next = iterator.next();
			DataProxy proxy = next.getDestination();
			try {
				next.processDone(proxy);
			} catch (Exception e) {
				throw new CxException(e,"Error while loaded callback. ProxyID: {0} ViewName: {1}", next, proxy);
			}
		}

		// Callback responses cached while this GetData was active are replayed now.
		synchronized (this) {
			if (!_cachedCBResponseQueue.isEmpty()) {
				processCBResponseQueue();
			}
		}

		CxLog.d(20, "processGetDataResult END");
	}

	/**
	 * On success the item's done callback runs, then each clone gets one reuseProxy and the same
	 * destination before its own done callback. On failure the stored code and message go to the
	 * item and to every clone.
	 */
	private void processLoadResult(GetDataRequestParamsEx[] items) {
		for (GetDataRequestParamsEx item : items) {
			if (item.isOk()) {
				DataProxy proxy = item.getDestination();
				processDone(item, proxy);
				
				GetDataRequestParamsEx[] clones = item.getClones();
				
				if (clones != null) {
					for (GetDataRequestParamsEx clone : clones) {
						try {
							reuseProxy(proxy);
							clone.setDestination(proxy);
							clone.processDone(proxy);
						} catch (Exception e) {
							throw new CxException(e, "Error while loaded callback for clone request. ProxyID: {0} ViewName: {1}", item.instanceID, item.viewName);
						}
					}
				}
			}
			else {
				
				String errorMessage = item.getErrorMessage();
				int resultCode = item.getResultCode();
				item.processError(resultCode, errorMessage);
				GetDataRequestParamsEx[] clones = item.getClones();
				if (clones != null) {
					for (GetDataRequestParamsEx clone : clones) {
						clone.processError(resultCode, errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Any exception from the callback is rethrown wrapped in a CxException that names the
	 * destination proxy.
	 */
	private void processDone(GetDataRequestParamsEx item, DataProxy destination) {
		try {
			
			item.processDone(destination);
			
		} catch (Exception e) {
			throw new CxException(e,"Error while loaded callback. Proxy: {0}", destination);
		}
	}

	/**
	 * The item's error goes to its clones too.
	 */
	private static void processError(GetDataRequestParamsEx item, int resultCode, String errorMessage) {
		item.processError(resultCode, errorMessage);
		GetDataRequestParamsEx[] clones = item.getClones();
		for (int i = 0; clones != null && i < clones.length; i++)
			clones[i].processError(resultCode, errorMessage);
	}
	
	/**
	 * The map for a view is created on first use. Registering the same params key again replaces
	 * the earlier proxy in that map.
	 */
	private void putProxyToMaps(DataProxy proxy, String viewName, ParameterValuesParcelable params) {
		Map<ParameterValuesParcelable, DataProxy> centralMap = getExistingProxies(viewName);
		if (centralMap == null){
			centralMap = new HashMap<ParameterValuesParcelable, DataProxy>();
			addExisting(viewName, centralMap);
		}
		centralMap.put(params, proxy);
	}

	/**
	 * The finally block replays the cached callback responses even when handleErrors throws.
	 */
	public void processGetDataError(GetDataRequestParamsEx[] items, CxRequestResult<byte[]> result) {

			try
			{
				handleErrors(items, result);
			}
			finally {
				synchronized (this) {
					if (!_cachedCBResponseQueue.isEmpty()) {
						processCBResponseQueue();
					}
				}
			}

	}

	/**
	 * The callers run this under the repository lock. The finally block empties the queue even
	 * when an item throws, so no response is replayed twice. For example, with three cached
	 * responses, startNextCallback is false, false, then true.
	 */
	protected void processCBResponseQueue() {
		try {
			CxLog.d(20,"Start processing CBResponseQueue (Size: {0})", _cachedCBResponseQueue.size());
			Iterator<byte[]> it = _cachedCBResponseQueue.iterator();
			while (it.hasNext()) {
				byte[] next = it.next();

				try {
					// the next callback request is started only for the last cached response
					handleCBResponseData(next, !it.hasNext(), true);
				} catch (Throwable e) {
					throw new CxException(e,
							"Error while processing CBResponseQueue item");
				}
				CxLog.d(20,"CBResponseQueue item processed");
			}
		} finally {
			_cachedCBResponseQueue.clear();
		}
	}

	/**
	 * Every item in the batch and every queued request, with their clones, gets the same code and
	 * message. The queue is failed and cleared in a finally block, so a throwing callback does not
	 * leave requests waiting. It is taken under the lock, as load and startLoad fill it. Always
	 * returns true.
	 */
	public synchronized boolean handleErrors(GetDataRequestParamsEx[] items, CxRequestResult<byte[]> result) {
		String errorMessage;
		int errorCode;
		// Result codes 2, 3 and 4 map to error code 7, the same code used when the connection
		// refuses to start. Codes 5, 6 and any other value map to 6. For codes 2 and 3, the HTTP
		// response code is appended to the message.
		switch (result.getResult()) {
			case 2:
				errorCode = 7;
				errorMessage = "Некорректный результат запроса: " + result.getResponseCode();
				break;
			case 3:
				errorCode = 7;
				errorMessage = "Превышен таймаут запроса"+result.getResponseCode();
				break;
			case 4:
				errorCode = 7;
				errorMessage = "Ошибка подключения";
				break;
			case 5:
				errorCode = 6;
				errorMessage = "Внутрення ошибка";
				break;
			case 6:
				errorCode = 6;
				errorMessage = "Некорректный адрес запроса";
				break;
			default:
				errorCode = 6;
				errorMessage = "Неизвестный код ошибки: " + result.getResult();
				break;
		}

		try {
			for (GetDataRequestParamsEx item : items) {
				processError(item, errorCode, errorMessage);
			}
		} finally {
			if (!_getDataQueue.isEmpty()) {
				int size = _getDataQueue.size();
				GetDataRequestParamsEx[] array = new GetDataRequestParamsEx[size];
				_getDataQueue.toArray(array);
				_getDataQueue.clear();
				CxLog.d(10, "Queued DataProxy loading: Error reporting (ItemsCount: {0})", size);
				for (int i = 0; i < array.length; i++) {
					GetDataRequestParamsEx item = array[i];
					processError(item, errorCode, errorMessage);
				}
			}
		}

		return true;

	}

	/**
	 * The caller has already emptied _getDataQueue, so a refusal here fails only these requests.
	 */
	private boolean startProcessingGetDataQueue(GetDataRequestParamsEx[] array) {

		CxLog.d(20, "Queued DataProxy loading: Start GetData (ItemsCount: {0})", array.length);
		return startGetDataWithOnlineCheck(array);
	}

	/**
	 * The lock order is this, then _connection, the same order startLoad uses.
	 */
	public synchronized void processCallbackResponse(CallbackRequestData parameter, byte[] result) {

		synchronized (_connection) {
			// While a GetData runs, the response waits and is handled after its results.
			if (_connection.isGetDataActive())
				_cachedCBResponseQueue.add(result);
			else
				handleCBResponseData(result, true, false);
		}

	}

	/**
	 * When replaying, the next callback request is started before parsing, and only for the last
	 * cached response, whatever its outcome. When live, it is started only after a successful
	 * response. A null response, a failed response or any exception calls connectionLost.
	 */
	public void handleCBResponseData(byte[] result, boolean startNextCallback, boolean executingQueue) {
		ByteArrayInputStream stream = new ByteArrayInputStream(result);
		try {
			_cbResponseReader.setStream(stream);
			try {

				boolean success = false;
				try {

					if (executingQueue && startNextCallback) {
						CxLog.d(30,"Starting next CB request (Before handle cached response)");
						// _callback must have been set with setCallback before this line runs.
						_connection.startRequestCallback(_callback.getContent().getCallbackRequestExtraData());
					}

					CallbackResponseData data = CallbackResponseData.read(this, _cbResponseReader);
					if (data != null) {
						success = data.isSuccess();
						if (success) {
							CxLog.w("Callback processed successfully changes count: " + (data.changes != null ? data.changes.length : 0));
							// Success applies the changes and reports them through notifyChanged.
							notifyChanged(data.changes);
						}
						else {
							logAndStartReconnect(null,"Callback processed with error. ResultCode: {0} Message: {1}", data.resultCode, data.errorMessage);
						}
					}
					else
						logAndStartReconnect(null,"Callback processed with error. CallbackResponseData is null");

				} catch (IOException e) {
					success = false;
					logAndStartReconnect(e, "IO error while reading callback response");
				} catch (Exception e) {
					success = false;
					logAndStartReconnect(e, "Error while reading callback response");
				}

				if (success && startNextCallback && !executingQueue) {
					CxLog.d(30,"Starting next CB request");
					try {
						_connection.startRequestCallback(_callback.getContent().getCallbackRequestExtraData());
					}
					catch(Throwable e)
					{
						logAndStartReconnect(e, "Error while starting callback request");
					}
				}

			} finally {
				// Resetting the shared reader here keeps a half-read response from leaking into
				// the next one.
				_cbResponseReader.reset();
			}
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				CxLog.w(e, "Error while closing temporary ByteArrayInputStream");
			}
		}
	}

	/**
	 * The server's changes are in the proxies now: each changed proxy is reported once, as
	 * changed in its structure when a row came or went.
	 */
	private void notifyChanged(CallbackResponseData.Change[] changes) {
		Map<DataProxy, Boolean> changed = new LinkedHashMap<DataProxy, Boolean>();
		for (int i = 0; changes != null && i < changes.length; i++) {
			DataProxy proxy = tryGet(changes[i].proxyID);
			if (proxy != null)
				changed.put(proxy, !changes[i].row.isUpdate || Boolean.TRUE.equals(changed.get(proxy)));
		}
		for (Map.Entry<DataProxy, Boolean> item : changed.entrySet())
			dataProxyChanged(item.getKey(), item.getValue());
	}

	/**
	 * The message is logged with or without the throwable and params as supplied, then the
	 * repository goes offline.
	 */
	private void logAndStartReconnect(Throwable tr, String message, Object... params) {

		if (tr == null) {
			if (params != null && params.length > 0)
				CxLog.w(message, params);
			else
				CxLog.w(message);
		}
		else {
			if (params != null && params.length > 0)
				CxLog.w(tr, message, params);
			else
				CxLog.w(tr, message);
		}
		connectionLost();
	}

	/**
	 * This only logs. Unlike a failed response, it does not call connectionLost.
	 */
	public void processCallbackFail(CxRequestResult<byte[]> result) {
		if (result.getException() != null)
			CxLog.w(result.getException(),"Error while callback request, result code: " + result.getResponseCode());
		else
			CxLog.w( "Error while callback request, result code: " + result.getResponseCode());
	}

	@Override
	protected void dataProxyChanged(DataProxy proxy, boolean isListDataStructureChanged) {
		if (_uiUsedProxy.contains(proxy))
			_callback.dataProxyChanged(proxy, isListDataStructureChanged);
	}

	@Override
	protected int reuseProxy(DataProxy proxy) {
		int result = super.reuseProxy(proxy);
		if (result >= 1)
			_destroyedIDs.remove(proxy.getID());
		return result;
	}

	public synchronized void reuseProxy(DataProxy proxy, boolean forUI, boolean doNotSendChanges) {
		reuseProxyInternal(proxy, forUI, doNotSendChanges);
	}

	/**
	 * When forUI is set and the proxy is new to the UI list, it is added and its count raised
	 * unless doNotSendChanges is set. When it is already listed, it is released once if
	 * doNotSendChanges is set. When forUI is clear, the count is raised unless doNotSendChanges is
	 * set.
	 */
	private void reuseProxyInternal(DataProxy proxy, boolean forUI, boolean doNotSendChanges) {
		if (forUI) {
			if (!_uiUsedProxy.contains(proxy)) {
				_uiUsedProxy.add(proxy);
				if (!doNotSendChanges)
					reuseProxy(proxy);
			}
			else {
				if (doNotSendChanges)
					proxy.release();
			}
		}
		else {
			if (!doNotSendChanges)
				reuseProxy(proxy);
		}
		
	}
	
	protected boolean releaseProxyFromUI(String id) {
		DataProxy proxy = tryGet(id);
		if (proxy != null)
			return releaseProxyFromUI(proxy);
		else {
			CxLog.w("releaseProxyFromUI: Unable to find DataProxy with specified ID: " + id);
			return false;
		}
	}

	/**
	 * Releases only a proxy that is in the UI list, so a second call for the same proxy returns
	 * false and releases nothing.
	 */
	protected boolean releaseProxyFromUI(DataProxy proxy) {
		
		if (_uiUsedProxy.remove(proxy)) {
			proxy.release();
			CxLog.d(20, "DataProxy released from UI (InstanceID: {0})", proxy.getID());
			return true;
		}
		
		return false;
	}
	
	@Override
	protected void onProxyReleased(DataProxy proxy) {
		String id = proxy.getID();
		if (_destroyedIDs.contains(id))
			CxLog.w("WARNING! Proxy with id {0} is already placed to the list of the destroyed items", id);
		else
			_destroyedIDs.add(id);
	}

	/**
	 * Drains and returns every recorded ID. Each proxy still in the main collection is finalized
	 * and removed from its view map. A CxInvalidOperationException is thrown when that map holds a
	 * different proxy, or none, under the stored parameters. IDs that tryRemove cannot find are
	 * still returned.
	 */
	public synchronized String[] getDestroyedNames() {
		int size = _destroyedIDs.size();
		String[] result = new String[size];
		_destroyedIDs.toArray(result);
		_destroyedIDs.clear();
		for (int i = 0; i < size; i++) {
			String next = result[i];
			DataProxy proxy = tryRemove(next);
			if (proxy != null) {
				CxLog.d(20, "DataProxy was finally removed from main collection(ID:{0})",next);
				
				finalizeProxy(proxy);
				CxLog.d(30, "DataProxy was finallized (closed) (ID:{0})",next);
				String viewName = getProxyViewName(proxy);
				Object parameters = getProxyParameters(proxy);
				String proxyID = proxy.getID();

				if (viewName != null && parameters != null) {
					Map<ParameterValuesParcelable, DataProxy> centralMap = getExistingProxies(viewName);
					DataProxy otherProxy = centralMap.remove(parameters);
					if (otherProxy != null) {
						if (otherProxy == proxy)
							CxLog.d(20, "DataProxy was finally removed from existing items collection (ID:{0} ViewName:{1} Parameters:{2})",next, viewName,parameters);
						else
							throw new CxInvalidOperationException("The object, that was removed from the existing proxies collection, is not equal specified DataProxy (ID:{0}, ViewName:{1}, Parameters:{2}, Proxy: {3}, RemovedItem: {4})",next,viewName,parameters,proxy,otherProxy);
					}else
						throw new CxInvalidOperationException("Specified DataProxy was not located in the existing proxies collection(DestroyedID: {0}, ViewID:{1}, ViewName:{2}, Parameters:{3}, Proxy: {4})",next, proxyID,viewName,parameters,proxy);
				}
			}
		}
		return result;
	}

	@Override
	protected void startProcessing(DataTransaction transaction, DataTransactionAction action) {
		synchronized (_connection) {
			if (_connection.isApplyUpdatesActive()) {
				
				CxLog.w("ApplyUpdates queue is not supported yet!!!");
				action.onError(transaction, "Невозможно выполнение двух транзакций одновременно",false);
			} else {
				_connection.startApplyUpdates(transaction, action);
			}
		}	
		
	}
	
	/**
	 * Must be called before callback responses are handled, before UI proxy changes are forwarded
	 * and before connectionLost, since each of those dereferences _callback.
	 */
	protected void setCallback(CxMainService instance)
	{
		_callback = instance;
	}

	protected void releaseUIProxies() {
		// The list is copied first because releaseProxyFromUI removes entries from it during the
		// loop.
		DataProxy[] items = new DataProxy[_uiUsedProxy.size()];
		_uiUsedProxy.toArray(items);
		for (DataProxy item : items) {
			releaseProxyFromUI(item);
		}
	}

	public boolean isOnline() {
		return _isOnline;
	}

	/**
	 * Only the first call notifies the connection and _callback. Later calls just log.
	 */
	public synchronized void connectionLost() {
		CxLog.w("Service: Connection lost");
		if (_isOnline) {
			_isOnline = false;
			_connection.connectionLost();
			_callback.connectionLost();
		}
	}
}
