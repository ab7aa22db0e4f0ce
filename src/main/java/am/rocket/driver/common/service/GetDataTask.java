/*
 * Sends a batch of view requests to the connection's GetData URL on a background thread. It hands
 * the raw answer, or the failure, to the connection's repository on the main thread. The request
 * array is kept in _items by doInBackground, so onPostExecute can pass the same requests along
 * with the answer.
 */
package am.rocket.driver.common.service;

import am.rocket.driver.common.data.GetDataRequestParamsEx;
import am.rocket.driver.common.http.CxBinaryRawHttpRequest;
import am.rocket.driver.common.http.CxRequestResult;
import am.rocket.driver.common.http.RequestHelper;
import am.rocket.driver.common.utils.CxAsyncTask;

import android.content.Context;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;

/**
 * Loads views (/GetData). The only param is the array of requests; the body is their count, then
 * each request. The answer is read by the repository (processGetDataResult) on the main thread.
 */
public class GetDataTask extends CxAsyncTask<Object, Void, CxRequestResult<byte[]>> {

	private final Context _context;
	private final CxServerConnection _connection;
	private GetDataRequestParamsEx[] _items;

	public GetDataTask(Context context, CxServerConnection connection) {
		_context = context;
		_connection = connection;
	}

	@Override
	protected CxRequestResult<byte[]> doInBackground(Object... params) {
		// params[0] must be a GetDataRequestParamsEx array; any other type fails the cast.
		_items = (GetDataRequestParamsEx[]) params[0];
		return RequestHelper.processPost(_context, new CxBinaryRawHttpRequest(_connection) {
			@Override
			public String getUrl() {
				return _connection.getGetDataRequestUrl();
			}

			@Override
			protected void writeParamsData(DataWriterLevel writer) throws IOException {
				writer.putInt(_items.length);
				for (GetDataRequestParamsEx item : _items)
					item.write(writer);
			}
		});
	}

	@Override
	protected void onPostExecute(CxRequestResult<byte[]> result) {
		DataProxyRepositoryHttp repository = _connection.getDataProxyRepository();
		// An ok result with null content is treated as an error.
		if (result.isOk() && result.getContent() != null)
			repository.processGetDataResult(_items, result.getContent());
		else
			repository.processGetDataError(_items, result);
	}
}
