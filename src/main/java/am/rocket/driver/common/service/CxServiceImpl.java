/*
 * Binder-side implementation of the CxService interface that a UI client calls from another
 * process. Requests that change the connection, such as connect, disconnect, detachUI, closeData
 * and startCall, are posted as Runnables to the owner's handler and run there later; getData,
 * load, getState, getRemoteAddress and serviceCall answer inline on the binder thread. Connect
 * builds after-logon request data and starts a LoginTask, which close and cancelConnecting can
 * cancel. The UI callback set by attachUI is the shared state that every client-callback method
 * reads once and skips, with a log line, when it is null. Load results come back through onSuccess
 * and onError, which either pass each DataProxy to the client or release it.
 */
package am.rocket.driver.common.service;

import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.data.GetDataRequestParamsEx;
import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.common.utils.CxLog;

import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

import ru.cylevel.cx.crossplatform.data.binary.DataProxy;
import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.exception.CxNullArgumentException;

/**
 * The synchronized binder methods lock this instance against each other, but the Runnables they
 * post run later on the handler thread without that lock.
 */
public class CxServiceImpl extends CxService.Stub
	implements Closeable, GetDataRequestParamsEx.InternalResultHandler
{
	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	////////////////////////////////////////////////////////////////////////////////////////////
	private final CxMainService _owner;

	/**
	 * The attached UI's callback, or null when none is attached. attachUI sets it on a binder
	 * thread and the detach task clears it on the handler thread. Readers copy it into a local
	 * before the null check, so a clear that happens between the check and the call cannot turn it
	 * into a null call.
	 */
	private CxServiceClient _clientCallback;

	/**
	 * Holds the task from the most recent connect and is replaced on each connect. This class
	 * never sets it back to null. Volatile, as the handler thread sets it and a binder thread
	 * cancels it.
	 */
	private volatile LoginTask _loginTask;

	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Init, fin
	//
	////////////////////////////////////////////////////////////////////////////////////////////
	public CxServiceImpl(final CxMainService owner_)
	{
		// The owner supplies the handler, the connection and the content that nearly every method
		// uses, so a null owner is rejected here rather than failing later.
		if (owner_ == null) {
			throw new CxNullArgumentException("owner_");
		}
		this._owner = owner_;
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Implements: Closeable
	//
	////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public synchronized void close() throws IOException
	{
		final LoginTask task;
		// Passes false where cancelConnecting passes true. The field keeps pointing at the
		// cancelled task afterwards.
		if ((task = this._loginTask) != null) {
			task.cancel(false);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Implements: CxService
	//
	////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void cancelConnecting() throws RemoteException {
		// Reads the volatile field once, so the check and the cancel act on the same task. The
		// method is not synchronized, so it can run while connect holds the lock.
		final LoginTask task = _loginTask;
		if (task != null) {
			CxLog.w("CxService.cancelConnecting");
			task.cancel(true);
		} else {
			CxLog.d(10, "CxService.cancelConnecting: There is no active LoginTask");
		}
	}

	@Override
	public synchronized void connect(final String address1_, final String address2_, final String login_, final String password_, final CxServiceLogonCallback callback_) throws RemoteException
	{
		CxLog.w("CxService.Connect");

		// The whole connect runs on the handler thread, and the binder call returns as soon as the
		// Runnable is posted. Failures in the Runnable reach the client through the callback's
		// processError and are not thrown to the caller.
		this._owner.getHandler().post(new Runnable() {
			@Override
			public void run() {
				final byte[] afterLogonRequestData;
				try {
					// Built first because the LoginTask takes it as an argument. If building it
					// fails, no task is created and _loginTask keeps whatever task it held before.
					afterLogonRequestData = ServiceContentFactory.getAfterLogonRequestData(_owner, callback_, address1_, address2_, login_, null);
				} catch (final Exception ex) {
					Log.e("TAG", "Error while starting LoginTask", ex);
					CxLog.w(ex, "Error while starting LoginTask");

					callProcessError(callback_, "Ошибка при получении параметров подключения");

					return;
				}

				try {
					// The field is replaced before the task is started, so a cancel that arrives
					// during safeExecute already finds the new task.
					CxServiceImpl.this._loginTask = new LoginTask(_owner, callback_, false, null);
					CxServiceImpl.this._loginTask.safeExecute(address1_, address2_, login_, password_, afterLogonRequestData);
				} catch (final Exception ex) {
					CxLog.w(ex, "Error while starting LoginTask");
					callProcessError(callback_, "Ошибка при создании задачи");
				}
				// Also logged after a failed task start, because only the first catch returns. The
				// password is not part of the log line.
				CxLog.d(10, "Service connect URL1:" + address1_ + " URL2:" + address2_ + " L:" + login_);
			}
		});
	}

	/**
	 * Shared by both connect failure paths. It skips a null callback and logs a RemoteException
	 * from a client that has gone away, so the handler Runnable never throws out of it.
	 */
	private void callProcessError(final CxServiceLogonCallback callback, final String errorMessage)
	{
		if (callback != null) {
			try {
				callback.processError(errorMessage);
			} catch (final RemoteException ex) {
				CxLog.w(ex, "RemoteException while processing callback");
			}
		}
	}

	@Override
	public synchronized void disconnect() throws RemoteException
	{
		// Posted, so the disconnect runs after any connect work already queued on the handler.
		this._owner.getHandler().post(new Runnable() {
			@Override
			public void run() {
				CxLog.d(10, "CxMainService.disconnect: Start");
				_owner.disconnect();
			}
		});
	}

	@Override
	public synchronized void attachUI(final CxServiceClient clientCallback_) throws RemoteException {
		// Attach sets the field immediately, but detach clears it later on the handler thread. A
		// detach task still pending then finds another callback and leaves it.
		CxServiceImpl.this._clientCallback = clientCallback_;
		CxLog.d(10, "Service attachUI");
		// Hides the notification that the detach task shows.
		_owner.hideNotification();
	}

	@Override
	public synchronized void detachUI() throws RemoteException
	{
		CxLog.d(10, "Service detachUI post task");
		// Captured now and compared by reference in the posted task, to tell whether another
		// attach happened in between.
		final CxServiceClient detached = this._clientCallback;
		this._owner.getHandler().post(new Runnable() {
			@Override
			public void run() {
				// A UI attached again before this ran (an activity restart) keeps its callback, its
				// proxies and no notification.
				if (CxServiceImpl.this._clientCallback != detached) {
					return;
				}
				// The notification is shown before the field is cleared, and the finally clears
				// the field even if showing the notification or releasing the proxies throws.
				try {
					CxLog.d(10, "Service detachUI in main thread start");
					_owner.showNotification();
					final CxServerConnection con = _owner.getConnection();
					if (con != null) {
						con.getDataProxyRepository().releaseUIProxies();
					}
				} finally {
					CxServiceImpl.this._clientCallback = null;
				}
			}
		});
	}

	@Override
	public String getRemoteAddress() throws RemoteException
	{
		// No connection yet, or none since a disconnect: there is no address.
		final CxServerConnection con = _owner.getConnection();
		return (con == null) ? null : con.getAddress();
	}

	@Override
	public synchronized CxServiceState getState() throws RemoteException
	{
		// No connection gives Initialized, a connection that reports online gives Connected, and
		// any other connection gives Offline.
		return (_owner.getConnection() == null) ?
				CxServiceState.Initialized :
				(
						(_owner.getConnection().isOnline()) ?
						CxServiceState.Connected :
						CxServiceState.Offline
				);
	}

	@Override
	public synchronized byte[] getData(final String instanceID) throws RemoteException
	{
		final DataProxyRepositoryHttp repository = _owner.getConnection().getDataProxyRepository();
		// Holds the repository's monitor across both the lookup and the serialising, so neither
		// can interleave with other code that locks the same repository.
		synchronized (repository) {
			final DataProxy proxy = repository.getByInstanceID(instanceID);
			// An instance ID the repository does not find yields null to the client instead of an
			// exception.
			if (proxy == null) {
				CxLog.d(30, "CxServiceImpl.getData: Requested DataProxy does not exists (InstanceID: {0})", instanceID);
				return null;
			}
			try {
				// Serialises the whole proxy into a byte array for the binder reply. A write
				// failure is logged under the proxy's own ID and also yields null.
				return BinaryRWHelper.write(proxy);
			} catch (final IOException ex) {
				CxLog.w(ex, "CxServiceImpl.getData: Error while writing DataProxy data (InstanceID: {0})", proxy.getID());
				return null;
			}
		}
	}

	@Override
	public synchronized CxServiceTask[] load(final GetDataRequestParamsEx[] requestParams_) throws RemoteException
	{
		CxLog.d(30, "CxMainService.load: Before processing");
		final CxServiceTask[] tasks = _owner.getConnection().getDataProxyRepository().loadForUI(requestParams_, _owner.getHandler());
		// Indexes tasks by request position, so loadForUI must return an array at least as long as
		// requestParams_ and in the same order. Tasks in STATE_ACCEPTED get this object as result
		// handler, and their outcome arrives in onSuccess or onError under the task's ID.
		for (int i = 0; i < requestParams_.length; i++) {
			final CxServiceTask task = tasks[i];
			// Only accepted tasks get this object as their handler. Tasks in any other state go
			// back to the client unchanged. For example, with two requests where only the second
			// is accepted, only requestParams_[1] receives tasks[1]'s ID and this handler.
			if (task.getState() == CxServiceTask.STATE_ACCEPTED) {
				requestParams_[i].setInternalResultHandlerOptions(task.getID(), this);
			}
		}
		CxLog.d(30, "CxMainService.load: After processing");
		return tasks;
	}

	@Override
	public synchronized void closeData(final String instanceID_) throws RemoteException
	{
		// A null ID returns at once with a warning, and nothing is posted.
		if (instanceID_ == null) {
			CxLog.w("CxMainService.closeData: Warning instanceID_ is null");
			return;
		}

		// The release runs later on the handler thread, so the binder call returns before the
		// proxy is freed.
		_owner.getHandler().post(new Runnable() {
			@Override
			public void run() {
				CxLog.d(30, "CxMainService.closeData: Before processing, InstanceID: " + instanceID_);
				try {
					final CxServerConnection con = _owner.getConnection();
					final DataProxyRepositoryHttp dataProxyRepository;
					// If a disconnect happened between the post and the run, there is no
					// connection. The task then only logs a warning and returns, and the finally
					// still writes the end log.
					if (con == null) {
						dataProxyRepository = null;
					} else {
						dataProxyRepository = con.getDataProxyRepository();
					}
					if (dataProxyRepository == null) {
						CxLog.w("CxMainService.closeData: Unable to perform (connection: {0}, dataProxyRepository: {1}, InstanceID: {2})", con, dataProxyRepository, instanceID_);
						return;
					}
					dataProxyRepository.releaseProxyFromUI(instanceID_);
				} finally {
					CxLog.d(30, "CxMainService.closeData: After processing, InstanceID: " + instanceID_);
				}
			}
		});
	}

	@Override
	public synchronized void startCall(final ParcelUuid taskId_, final String actionName_, final ParameterValuesParcelable inParameterValues_) throws RemoteException
	{
		// Starts attempt 1 of at most five. The call runs asynchronously, and the failures
		// reported in this class reach the client through callFailed.
		this.postToUIStartCall(taskId_, actionName_, inParameterValues_, 1);
	}

	private void postToUIStartCall(final ParcelUuid id_, final String methodName_, final ParameterValuesParcelable parameters_, final int iteration_)
	{
		_owner.getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (iteration_ == 1) {
					CxLog.d(30, "CxMainService.startCall: Before processing, Method: " + methodName_);
				}
				// The end log is written only when tryStartCall finished the call, either by
				// starting it or by failing it. A repost or an exception skips the log, so each
				// call produces at most one "After processing" line.
				boolean completed = false;
				try {
					completed = tryStartCall(id_, methodName_, parameters_, iteration_);
				} finally {
					if (completed) {
						CxLog.d(30, "CxMainService.startCall: After processing, Method: " + methodName_);
					}
				}
			}
		});
	}

	/**
	 * Returns true when the call is finished with, meaning it was started on the content or
	 * reported as failed, and false when it was reposted. Trace with content still null and no
	 * disconnect: iterations 1 to 4 repost as 2 to 5, and on iteration 5 the check iteration_ < 5
	 * fails, so callFailed reports 5 tries.
	 */
	private boolean tryStartCall(final ParcelUuid id_, final String methodName_, final ParameterValuesParcelable parameters_, final int iteration_) {
		final ApplicationServiceContent content;
		if ((content = _owner.getContent()) == null) {
			// A disconnected service fails the call at once, without any retry.
			if (_owner.isDisconnected()) {
				CxLog.w("CxMainService.startCall: Unable to process, service is disconnected. Method: " + methodName_);
				this.callFailed(id_.getUuid(), "Ошибка при выполнении метода " + methodName_ + ".\nСлужба приложения отключена", false);
				return true;
			}
			if (iteration_ < 5) {
				CxLog.w("CxMainService.startCall: Unable to process, service content is null. Will repost to UI thread. Method: " + methodName_);
				// The repost goes to the back of the handler queue, so work queued ahead of it
				// runs first. The handler thread is never put to sleep for this.
				this.postToUIStartCall(id_, methodName_, parameters_, iteration_ + 1);
				return false;
			}
			CxLog.w("CxMainService.startCall: Failed to process within {0} tries. Method: {1}", iteration_, methodName_);
			this.callFailed(id_.getUuid(), "Ошибка при выполнении метода " + methodName_ + ".\nНе удалось выполнить метод за " + iteration_ + " попыток", false);
			return true;
		}
		if (iteration_ > 1) {
			CxLog.w("CxMainService.startCall: Before processing reposted call, Method: " + methodName_);
		}
		content.startCall(id_.getUuid(), methodName_, parameters_);
		return true;
	}

	@Override
	public ParameterValuesParcelable serviceCall(final String methodName_, final ParameterValuesParcelable inParameterValues_) throws RemoteException
	{
		// Runs on the calling binder thread and is not synchronized, so its sleeps hold no lock.
		// Each of the five passes rereads the content. A null content without a disconnect sleeps
		// 200 ms and tries again, so the caller waits about 1000 ms at most before receiving
		// RESULT_UIRestart.
		for (int i = 0; i < 5; i++) {
			final ApplicationServiceContent content = this._owner.getContent();
			// The liveness probe is answered before the null check. It returns RESULT true or
			// false on the first pass and never waits.
			if ("Common.IsServiceActive".equals(methodName_)) {
				return new ParameterValuesParcelable(new ParamValue("RESULT", content != null));
			}
			if (content == null) {
				// When disconnected, it returns RESULT_UIExit at once instead of waiting for
				// content.
				if (this._owner.isDisconnected()) {
					return new ParameterValuesParcelable(new ParamValue("RESULT_UIExit", true));
				}

				CxLog.w("CxMainService.serviceCall: ApplicationServiceContent is null, Method: {0} Attempt: {1}", methodName_, (i + 1));
				try {
					Thread.sleep(200L);
				} catch (final InterruptedException ex) {}
				continue;
			}

			CxLog.d(30, "CxMainService.serviceCall: Before processing, Method: {0}", methodName_);
			try {
				// A null parameter set is passed on as null. Any Throwable from the content,
				// Errors included, is logged and becomes a null reply.
				return content.serviceCall(methodName_, (inParameterValues_ == null) ? null : inParameterValues_.createValuesArray());
			} catch (final Throwable ex) {
				CxLog.w(ex, "Error while processing service call, Method: {0}", methodName_);
				return null;
			} finally {
				CxLog.d(40, "CxMainService.serviceCall: After processing, Method: {0}", methodName_);
			}
		}
		// Reached only when all five passes found no content.
		return new ParameterValuesParcelable(new ParamValue("RESULT_UIRestart", true));
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Client callbacks
	//
	////////////////////////////////////////////////////////////////////////////////////////////
	public void refreshUI(final boolean wholeUI, final boolean local) {
		// Each client-callback method below follows one pattern: read the field once into a local,
		// log through checkClientCallback and return if it is null, and log a RemoteException from
		// a client that has gone away instead of throwing it.
		final CxServiceClient clientCallback;
		if ((clientCallback = this._clientCallback) == null) {
			this.checkClientCallback(clientCallback, "refreshUI"); return;
		}

		try {
			clientCallback.refreshUI(wholeUI, local);
		} catch (final RemoteException ex) {
			CxLog.w(ex, "RemoteException while calling client callback (Method name: refreshUI)");
		}
	}

	public void notifyUIDataChanged(final String proxyID) {
		final CxServiceClient clientCallback;
		if ((clientCallback = this._clientCallback) == null) {
			this.checkClientCallback(clientCallback, "notifyUIDataChanged"); return;
		}

		try {
			clientCallback.dataChanged(proxyID);
		} catch (final RemoteException ex) {
			CxLog.w(ex, "RemoteException while calling client callback (method:dataChanged, DataProxyID:{0})", proxyID);
		}
	}

	public void notify(final String icon, final String message) {
		final CxServiceClient clientCallback;
		if ((clientCallback = this._clientCallback) == null) {
			this.checkClientCallback(clientCallback, "notify"); return;
		}

		try {
			clientCallback.notify(icon, message);
		} catch (final RemoteException ex) {
			CxLog.w(ex, "RemoteException while calling client callback (notify, NotificationID:{0})", icon);
		}
	}

	public void callFailed(final UUID taskID, final String message, final boolean uiExit) {
		final CxServiceClient clientCallback;
		if ((clientCallback = this._clientCallback) == null) {
			this.checkClientCallback(clientCallback, "callFailed"); return;
		}

		try {
			// The task is built as failed, carrying the uiExit flag and the message. Values and
			// raw data are null on failure.
			clientCallback.processCallResult(CxServiceTask.createFail(taskID, uiExit, message), null, null);
		} catch (final RemoteException ex) {
			CxLog.w(ex, "RemoteException while calling client callback (method:dataChanged, DataProxyID:{0})", taskID);
		}
	}

	public void callSuccess(final UUID taskID, final ParamValue[] values, final byte[] rawByteData) {
		final CxServiceClient clientCallback;
		if ((clientCallback = this._clientCallback) == null) {
			this.checkClientCallback(clientCallback, "callSuccess"); return;
		}

		try {
			// Success carries the values wrapped for the binder and the raw bytes as given.
			clientCallback.processCallResult(CxServiceTask.createDone(taskID), new ParameterValuesParcelable(values), rawByteData);
		} catch (final RemoteException ex) {
			CxLog.w(ex, "RemoteException while calling client callback (method:dataChanged, DataProxyID:{0})", taskID);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Implements: InternalResultHandler
	//
	////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onSuccess(final UUID taskID, final DataProxy result_) {
		final CxServiceClient clientCallback;
		if ((clientCallback = this._clientCallback) == null) {
			this.checkClientCallback(clientCallback, "onSuccess");
			// No UI takes the proxy, so the load's hold on it is let go.
			if (result_ != null) {
				result_.release();
			}
			return;
		}

		if (result_ == null) {
			// With a UI attached, a null result throws, whereas the path without a UI accepts
			// null.
			throw new CxNullArgumentException("result_");
		}
		final String proxyID = result_.getID();
		// Ownership: on successful delivery the proxy goes back to the repository through
		// reuseProxy, and if the client call throws it is released here, as it is above with no
		// UI attached.
		boolean success = false;
		try {
			clientCallback.processLoadDataResponse(CxServiceTask.createDone(taskID, proxyID));
			success = true;
		} catch (final Exception ex) {
			CxLog.w(ex, "Error while calling callback: processLoadDataResponse (TaskID: {0}, DataProxyID: {1})", taskID, proxyID);
		}

		if (success) {
			this._owner.getConnection().getDataProxyRepository().reuseProxy(result_, true, true);
		} else {
			result_.release();
		}
	}

	@Override
	public void onError(final UUID taskID, final String errorMessage_) {
		final CxServiceClient clientCallback;
		if ((clientCallback = this._clientCallback) == null) {
			// An error carries no proxy, so with no UI attached there is nothing to release and it
			// only logs.
			this.checkClientCallback(clientCallback, "onError"); return;
		}

		try {
			// uiExit is false, so a load error reaches the client as an ordinary failure.
			clientCallback.processLoadDataResponse(CxServiceTask.createFail(taskID, false, errorMessage_));
		} catch (final Exception ex) {
			CxLog.w(ex, "Error while calling callback: processLoadDataResponse (TaskID: {0} RequestErrorMessage: {1})", taskID, errorMessage_);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Implementation
	//
	////////////////////////////////////////////////////////////////////////////////////////////
	protected boolean checkClientCallback(final CxServiceClient clientCallback, final String methodName_) {
		// Each caller in this class reaches it only with a null callback, so here it logs the
		// skipped method at debug level 30.
		if (clientCallback == null) {
			CxLog.d(30, "Service: Unable to call client method \"{0}\" (ClientCallback is not defined)", methodName_);
			return false;
		}
		return true;
	}

}
