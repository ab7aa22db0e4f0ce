package am.rocket.driver.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One POST request as RequestHelper.processPost sends it: its address, body and the handlers that
 * turn each outcome into the request's content.
 */
public abstract class CxHttpRequest<TContent> {

	private final CxConnection _context;

	protected CxHttpRequest(CxConnection context) {
		_context = context;
	}

	/**
	 * The session whose ID goes in the request's cookie; null for none.
	 */
	public CxConnection getContext() {
		return _context;
	}

	public abstract String getUrl();

	public String getUserAgent() {
		return "RocketDriver";
	}

	public int getAttemptsCount() {
		return 1;
	}

	/**
	 * Milliseconds after which no more attempts start.
	 */
	public long getMaxAttemptsDuration() {
		return 60000;
	}

	public int getConnectTimeout() {
		return 15000;
	}

	public int getRequestTimeout() {
		return 30000;
	}

	public boolean hasParametersData() {
		return true;
	}

	public boolean hasResultData() {
		return true;
	}

	public abstract void writeParamsData(OutputStream stream) throws IOException;

	/**
	 * Reads the answer of a 200 response; stream is null when the request has no result data. A
	 * failure is thrown unchecked, and the request's result is then a connection error.
	 */
	public abstract TContent handleSuccess(InputStream stream, int contentLength);

	public TContent handleErrorResponse(int code) {
		return null;
	}

	public TContent handleConnectionError(int code, Throwable exception) {
		return null;
	}

	public TContent handleConnectionTimeout(Throwable exception) {
		return null;
	}

	public TContent handleReadTimeout(Throwable exception) {
		return null;
	}
}
