package am.rocket.driver.common.http;

/**
 * How a request ended: result 1 is success; 2 an HTTP error status, 3 a timeout, 4 a connection
 * error, 5 an internal error, 6 an invalid address. The content is what the request's handler
 * made of it.
 */
public class CxRequestResult<TContent> {

	private final int _result;
	private final TContent _content;
	private final int _responseCode;
	private final Throwable _exception;

	public CxRequestResult(int result, TContent content, int responseCode, Throwable exception) {
		_result = result;
		_content = content;
		_responseCode = responseCode;
		_exception = exception;
	}

	public int getResult() {
		return _result;
	}

	public boolean isOk() {
		return _result == 1;
	}

	public TContent getContent() {
		return _content;
	}

	public int getResponseCode() {
		return _responseCode;
	}

	public Throwable getException() {
		return _exception;
	}

	@Override
	public String toString() {
		return "CxRequestResult{Result=" + _result + ", ResponseCode=" + _responseCode + ", Exception=" + _exception + "}";
	}
}
