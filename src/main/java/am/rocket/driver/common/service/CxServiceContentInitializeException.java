package am.rocket.driver.common.service;

/**
 * The session content could not be set up; the message says which part failed.
 */
public class CxServiceContentInitializeException extends RuntimeException {

	public CxServiceContentInitializeException(Throwable cause, String message) {
		super(message, cause);
	}

	public String getInnerMessage() {
		return getMessage();
	}
}
