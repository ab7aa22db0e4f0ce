package ru.cylevel.cx.crossplatform.data.binary;

/**
 * The end of a transaction sent to the server.
 */
public interface DataTransactionAction {
	void onSuccess(DataTransaction transaction);

	/**
	 * isConnectionError tells that the server was not reached, as opposed to a refusal.
	 */
	void onError(DataTransaction transaction, String message, boolean isConnectionError);
}
