package am.rocket.driver.common.service;

/**
 * The server sends session data of a version this app does not know: the app must be updated.
 */
public class CxServiceContentUpdateRequiredException extends RuntimeException {

	public CxServiceContentUpdateRequiredException(String message) {
		super(message);
	}
}
