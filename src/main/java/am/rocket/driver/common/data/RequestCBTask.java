package am.rocket.driver.common.data;

import am.rocket.driver.common.http.CxBinaryRawHttpRequest;
import am.rocket.driver.common.http.CxRequestResult;
import am.rocket.driver.common.http.RequestHelper;
import am.rocket.driver.common.service.CxServerConnection;
import am.rocket.driver.common.utils.CxAsyncTask;
import am.rocket.driver.common.utils.CxLog;

import android.content.Context;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.CallbackRequestData;

/**
 * The callback request (/RequestCB): a long poll that the server answers with its changes, or
 * with none after a while. The answer goes to the repository, which starts the next request; a
 * failed request means the connection is lost.
 */
public class RequestCBTask extends CxAsyncTask<CallbackRequestData, Void, CxRequestResult<byte[]>> {

	/** The server holds a callback request up to about half a minute. */
	private static final int REQUEST_TIMEOUT_MSEC = 90000;

	private final Context _context;
	private final CxServerConnection _connection;
	private CallbackRequestData _parameters;

	public RequestCBTask(Context context, CxServerConnection connection) {
		_context = context;
		_connection = connection;
	}

	@Override
	protected CxRequestResult<byte[]> doInBackground(CallbackRequestData... params) {
		_parameters = params[0];
		return RequestHelper.processPost(_context, new CxBinaryRawHttpRequest(_connection) {
			@Override
			public String getUrl() {
				return _connection.getCallbackRequestUrl();
			}

			@Override
			public int getRequestTimeout() {
				return REQUEST_TIMEOUT_MSEC;
			}

			@Override
			protected void writeParamsData(DataWriterLevel writer) throws IOException {
				_parameters.write(writer);
			}
		});
	}

	@Override
	protected void onPostExecute(CxRequestResult<byte[]> result) {
		if (result.isOk() && result.getContent() != null)
			_connection.getDataProxyRepository().processCallbackResponse(_parameters, result.getContent());
		else {
			CxLog.w("Callback request failed: {0}", result);
			_connection.getDataProxyRepository().processCallbackFail(result);
			_connection.getDataProxyRepository().connectionLost();
		}
	}
}
