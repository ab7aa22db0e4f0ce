package am.rocket.driver.common.service;

import am.rocket.driver.common.http.CxBinaryRawHttpRequest;
import am.rocket.driver.common.http.CxRequestResult;
import am.rocket.driver.common.http.RequestHelper;
import am.rocket.driver.common.utils.CxAsyncTask;
import am.rocket.driver.common.utils.CxLog;

import java.io.IOException;

import am.rocket.driver.common.data.BinaryRWHelper;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.RemoteCall;

/**
 * Calls server methods (/RemoteCall). The only param is the array of calls; the body is their
 * count, then each call. The answer holds each call's result in the same order; each call hears
 * its own on the main thread.
 */
public class RemoteCallTask extends CxAsyncTask<Object, Void, CxRequestResult<byte[]>> {

	private final CxMainService _service;
	private final DataProxyRepositoryHttp _repository;
	private RemoteCall[] _calls;

	public RemoteCallTask(CxMainService service, DataProxyRepositoryHttp repository) {
		_service = service;
		_repository = repository;
	}

	@Override
	protected CxRequestResult<byte[]> doInBackground(Object... params) {
		_calls = (RemoteCall[]) params[0];
		final CxServerConnection connection = _service.getConnection();
		return RequestHelper.processPost(_service, new CxBinaryRawHttpRequest(connection) {
			@Override
			public String getUrl() {
				return connection.getRemoteCallUrl();
			}

			@Override
			protected void writeParamsData(DataWriterLevel writer) throws IOException {
				writer.putInt(_calls.length);
				for (RemoteCall call : _calls)
					call.write(writer);
			}
		});
	}

	@Override
	protected void onPostExecute(CxRequestResult<byte[]> result) {
		if (!result.isOk() || result.getContent() == null) {
			CxLog.w("Remote call request failed: {0}", result);
			CxServerConnection.processRemoteCallNoConnection(_calls);
			_repository.connectionLost();
			return;
		}
		// Calls after one whose answer can't be read get an error.
		final int[] handled = { 0 };
		try {
			BinaryRWHelper.read(result.getContent(), new BinaryRWHelper.ReadAction<Object>() {
				@Override
				public Object read(DataReaderLevel level) throws IOException {
					for (; handled[0] < _calls.length; handled[0]++)
						_calls[handled[0]].readResult(level);
					return null;
				}
			});
		} catch (Exception e) {
			CxLog.w(e, "Error while reading remote call results");
			for (int i = handled[0]; i < _calls.length; i++)
				_calls[i].processError("Некорректный ответ сервера", false);
		}
	}
}
