/*
 * Posts a transaction to the connection's apply-updates address in the background and reports how
 * it ended to the transaction's action. doInBackground takes its three params in a fixed order and
 * keeps them in fields, because onPostExecute needs them later. The request's body is the
 * transaction, and its answer is read into a RequestResult. onPostExecute first tells the
 * connection the apply is done, then splits the outcome into a transport failure, a failure the
 * server reports, or success.
 */
package am.rocket.driver.common.data;

import am.rocket.driver.common.http.CxBinaryHttpRequest;
import am.rocket.driver.common.http.CxRequestResult;
import am.rocket.driver.common.http.RequestHelper;
import am.rocket.driver.common.service.CxServerConnection;
import am.rocket.driver.common.utils.CxAsyncTask;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataTransaction;
import ru.cylevel.cx.crossplatform.data.binary.DataTransactionAction;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.crossplatform.data.communication.RequestResult;

/**
 * Sends a transaction's changes to the server (/ApplyUpdates). Params: the connection, the action
 * that hears the end, the transaction. The changes come back to every client, this one included,
 * through the callback requests.
 */
public class ApplyUpdatesTask extends CxAsyncTask<Object, Void, CxRequestResult<RequestResult>> {

	private CxServerConnection _connection;
	private DataTransactionAction _action;
	private DataTransaction _transaction;

	@Override
	protected CxRequestResult<RequestResult> doInBackground(Object... params) {
		// The casts depend on this order: connection, action, transaction. A different type throws
		// ClassCastException, and fewer than three params throws ArrayIndexOutOfBoundsException.
		_connection = (CxServerConnection) params[0];
		_action = (DataTransactionAction) params[1];
		_transaction = (DataTransaction) params[2];
		return RequestHelper.processPost(null, new CxBinaryHttpRequest<RequestResult>(_connection) {
			@Override
			public String getUrl() {
				return _connection.getApplyUpdatesUrl();
			}

			@Override
			protected void writeParamsData(DataWriterLevel writer) throws IOException {
				_transaction.write(writer);
			}

			@Override
			protected RequestResult handleResponseSuccess(DataReaderLevel reader) throws IOException {
				RequestResult result = new RequestResult();
				result.read(reader);
				return result;
			}
		});
	}

	@Override
	protected void onPostExecute(CxRequestResult<RequestResult> result) {
		// This runs before any branch, so the connection hears of the end whatever the outcome.
		_connection.onApplyUpdatesReady();
		RequestResult content = result.getContent();
		// A failed request, or one with no content, goes to onError with a fixed message and true.
		// An answer in which the server reports failure passes its own errorMessage with false.
		if (!result.isOk() || content == null)
			_action.onError(_transaction, "Не удалось отправить изменения на сервер", true);
		else if (!content.isSuccess())
			_action.onError(_transaction, content.errorMessage, false);
		else
			_action.onSuccess(_transaction);
	}
}
