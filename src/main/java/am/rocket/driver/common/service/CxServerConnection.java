/*
 * Keeps one client session with a server and starts the background requests that use it: the
 * callback request, data fetches, remote calls and update transactions. Each start method first
 * checks a shared online flag. When offline it either logs and returns false or reports the error
 * to the caller's callbacks at once. Otherwise it stores the newly started task in a per-kind
 * field, which the is*Active checks and close read later. The flag only ever goes from true to
 * false. The constructor starts the first callback request, and disconnect sends a logout request
 * on its own thread.
 */
package am.rocket.driver.common.service;

import am.rocket.driver.common.data.ApplyUpdatesTask;
import am.rocket.driver.common.data.CBRequestParametersFactory;
import am.rocket.driver.common.data.GetDataRequestParamsEx;
import am.rocket.driver.common.data.RequestCBTask;
import am.rocket.driver.common.http.CxBinaryHttpRequest;
import am.rocket.driver.common.http.CxConnection;
import am.rocket.driver.common.http.RequestHelper;
import am.rocket.driver.common.utils.CxLog;

import android.content.Context;
import android.os.AsyncTask;

import java.io.Closeable;
import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataProxyFactory;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataTransaction;
import ru.cylevel.cx.crossplatform.data.binary.DataTransactionAction;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;

/**
 * Serves as the CxConnection that requests query for the session ID. As a Closeable, it is meant
 * to be closed once the session ends.
 */
public class CxServerConnection  implements CxConnection, Closeable  {

    private final Context _context;

    private final String _address;
    private final String _login;
    private final String _password;
    private final String _sessionID;

    private final DataProxyRepositoryHttp _dataProxyRepo;
    private final CBRequestParametersFactory _cbrpFactory;

    /**
     * Each task field holds only the most recently started task of its kind. Starting another
     * replaces the reference without cancelling the earlier task, so close and the is*Active
     * checks only see the latest one.
     */
    private RequestCBTask _currentRequestCBTask;
    private GetDataTask _currentGetDataTask;
    private RemoteCallTask _currentRemoteCallTask;
    private ApplyUpdatesTask _currentApplyUpdatesTask;
    /**
     * Starts true and is only ever set to false, by connectionLost or disconnect. Nothing here
     * sets it back, so once it is false every start method refuses to run.
     */
    private boolean _isOnline;

    public CxServerConnection(
            Context context,
            String address,
            String sessionID,
            String login,
            String password,
            DataProxyFactory dataProxyFactory,
            CBRequestParametersFactory cbrpFactory) {

        _context = context;

        _isOnline = true;
        // The address is normalized once here, and every endpoint URL below is built by appending
        // a fixed path to this value.
        _address = RequestHelper.getValidURLWithoutSlashEnding(address);
        _password = password;
        _login = login;
        _sessionID = sessionID;

        // The repository receives a reference to this connection while the constructor is still
        // running.
        _dataProxyRepo = new DataProxyRepositoryHttp(this, dataProxyFactory);
        _cbrpFactory = cbrpFactory;

        // Runs last so that the address, session ID and repository it depends on are already
        // assigned. A new connection therefore begins its callback cycle right away, with no extra
        // data.
        startRequestCallback(null);
    }

    /**
     * Returns false and starts nothing when offline. Otherwise it builds fresh parameters from the
     * factory, attaches extraData and the destroyed proxy names, and launches a new RequestCBTask.
     */
    synchronized boolean startRequestCallback(byte[] extraData){

        if (!isOnline()){
            CxLog.w("Callback request is not started. No connection to the server");
            return false;
        }

        CallbackRequestData params = _cbrpFactory.create();

        params.extraData = extraData;
        // Read again on every start, so each callback request reports the views destroyed up to
        // that moment.
        params.closedViews = getDataProxyRepository().getDestroyedNames();

        _currentRequestCBTask = new RequestCBTask(_context, this);
        _currentRequestCBTask.safeExecute(params);

        return true;
    }

    protected boolean startGetData(GetDataRequestParamsEx... params) {
        if (!isOnline()){
            CxLog.w("Callback request is not started. No connection to the server");
            return false;
        }

        // The whole array is passed as a single task parameter
        _currentGetDataTask = new GetDataTask(_context, this);
        _currentGetDataTask.safeExecute(new Object[]{params});

        return true;
    }

    /**
     * Offline calls are not dropped: each one receives its error callback before this method
     * returns false. The task is built from the service and the repository rather than from this
     * connection.
     */
    protected boolean startRemoteCall(CxMainService service, RemoteCall... calls) {
        if (!isOnline()) {
            processRemoteCallNoConnection(calls);
            return false;
        }

        for(RemoteCall call: calls)
            CxLog.d(20, "Starting remote call (Method: {0}, ID: {1})", call.getMethodName(), call.getID());

        // The whole array is passed as a single task parameter
        _currentRemoteCallTask = new RemoteCallTask(service, _dataProxyRepo);
        _currentRemoteCallTask.safeExecute(new Object[]{calls});

        return true;
    }

    /**
     * Static, so it can fail calls without a connection instance. A Throwable from one call's
     * error callback is only logged and the loop moves on, so the remaining calls still get their
     * callbacks.
     */
    public static void processRemoteCallNoConnection(RemoteCall... calls) {
        CxLog.w("RemoteCall request is not started. No connection to the server");

        for(RemoteCall call: calls) {
            CxLog.d(10, "Remote call {0} error: {1}", call.getMethodName(), "Отсутствует подключение к серверу");

            try {
                call.processError(
                        "Отсутствует подключение к серверу",
                        true
                );
            } catch (Throwable e) {
                CxLog.w(e, "Error while processing remote all error callback");
            }
        }
    }

    /**
     * When offline, the action hears of the failure synchronously through onError, passing null
     * and true, before false is returned.
     */
    protected boolean startApplyUpdates(DataTransaction transaction, DataTransactionAction action) {
        if (!isOnline()){
            CxLog.w("Callback request is not started. No connection to the server");

            action.onError(null,"Отсутвует подключение к серверу", true);
            return false;
        }

        _currentApplyUpdatesTask = new ApplyUpdatesTask();
        // Unlike the other tasks, this one receives the connection as an execute argument.
        _currentApplyUpdatesTask.safeExecute(this, action, transaction);

        return true;
    }

    public boolean isOnline(){
        return _isOnline;
    }

    /**
     * Only clears the flag. Unlike disconnect, it sends no logout request, and a later disconnect
     * will skip the logout because the flag is already false.
     */
    public void connectionLost(){
        _isOnline = false;
    }

    public DataProxyRepositoryHttp getDataProxyRepository(){
        return _dataProxyRepo;
    }

    @Override
    public String getSessionID(){
        return _sessionID;
    }

    public String getApplyUpdatesUrl(){
        return _address+ "/ApplyUpdates";
    }

    public String getGetDataRequestUrl(){
        return _address+  "/GetData";
    }

    public String getLogoutRequestUrl(){
        return getLogoutRequestUrl(_address);
    }

    /**
     * Static, so startDisconnectTask can build the logout URL from a bare address without a
     * connection instance.
     */
    public static String getLogoutRequestUrl(String serverAddress){
        return serverAddress + "/Logout";
    }

    public String getRemoteCallUrl(){
        return _address + "/RemoteCall";
    }

    public String getCallbackRequestUrl(){
        return _address + "/RequestCB";
    }

    /**
     * Only the ApplyUpdates task has a completion hook that clears its field. The other task
     * fields stay set until replaced.
     */
    public void onApplyUpdatesReady() {
        // Clearing the reference makes isApplyUpdatesActive() return false even before the task
        // reaches FINISHED.
        _currentApplyUpdatesTask = null;
    }

    public String getAddress() {
        return _address;
    }

    /**
     * Reads the field into a local once, so the null check and the status check apply to the same
     * task even if the field is replaced meanwhile. Both PENDING and RUNNING count as active.
     */
    public boolean isGetDataActive(){
        GetDataTask task = _currentGetDataTask;
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    public boolean isRemoteCallActive(){
        RemoteCallTask task = _currentRemoteCallTask;
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    public boolean isApplyUpdatesActive(){
        ApplyUpdatesTask task = _currentApplyUpdatesTask;
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            disconnect();
        } finally {
            if(_currentGetDataTask != null) {
                try {
                    _currentGetDataTask.cancel(true);
                } catch (Exception e) {
                    CxLog.w(e, "Error while aborting GetDataTask");
                }
            }

            if(_currentRequestCBTask != null) {
                try {
                    _currentRequestCBTask.cancel(true);
                } catch (Exception e) {
                    CxLog.w(e, "Error while aborting RequestCBTask");
                }
            }

            if(_currentApplyUpdatesTask != null) {
                try {
                    _currentApplyUpdatesTask.cancel(true);
                } catch (Exception e) {
                    CxLog.w(e, "Error while aborting ApplyUpdatesTask");
                }
            }
        }
    }

    /**
     * Clearing the flag before starting the logout means only the first call while online sends a
     * logout. Repeated calls, such as close after disconnect, do nothing.
     */
    public void disconnect(){
        //Очистка CB сессии
        if(isOnline()) {

            _isOnline = false;

            startDisconnectTask(_context, getAddress(), getSessionID());
        }
    }

    /**
     * Runs the logout POST on a new thread so the caller does not wait on the network. Only the
     * context, address and session ID are captured.
     */
    public static void startDisconnectTask(final Context context, final String serverAddress, final String sessionId) {
        final Thread logoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CxLog.w("CxMainService.disconnect: Logout request thread started");

                    RequestHelper.processPost(
                            context,
                            new CxBinaryHttpRequest<Object>(new CxConnection() {
                                @Override
                                public String getSessionID() {
                                    return sessionId;
                                }
                            }) {
                                @Override
                                public String getUrl() {
                                    return CxServerConnection.getLogoutRequestUrl(serverAddress);
                                }

                                @Override
                                public Object handleErrorResponse(int code) {
                                    CxLog.w("CxMainService.disconnect: Invalid response code: " + code);
                                    return null;
                                }

                                @Override
                                public Object handleConnectionTimeout(Throwable exception) {
                                    CxLog.w(exception, "CxMainService.disconnect: Connection timeout occurred");
                                    return null;
                                }

                                @Override
                                public Object handleReadTimeout(Throwable exception) {
                                    CxLog.w(exception, "CxMainService.disconnect: Read timeout occurred");
                                    return null;
                                }

                                @Override
                                protected Object handleResponseSuccess(DataReaderLevel reader) throws IOException {
                                    CxLog.d(10, "CxMainService.disconnect: Finished");
                                    return null;
                                }

                                @Override
                                public int getConnectTimeout() {
                                    return 4000;
                                }

                                @Override
                                public int getRequestTimeout() {
                                    return 4000;
                                }

                                @Override
                                public boolean hasParametersData() {
                                    return false;
                                }

                                @Override
                                public boolean hasResultData() {
                                    return false;
                                }

                                @Override
                                protected void writeParamsData(DataWriterLevel writer) throws IOException {

                                }
                            }
                    );
                } catch (Throwable e) {
                    // Catching Throwable keeps any failure inside the thread's run, where it is
                    // logged instead of escaping the thread.
                    CxLog.w(e, "Error while disconnect on connection lost");
                }
            }
        });

        logoutThread.start();
    }

    /**
     * The credentials are returned exactly as they were passed in. Only the address was
     * normalized.
     */
    public String getPassword() {
        return _password;
    }

    public String getLogin() {
        return _login;
    }
}
