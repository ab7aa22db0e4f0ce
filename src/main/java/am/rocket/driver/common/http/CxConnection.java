package am.rocket.driver.common.http;

/**
 * The session a request belongs to.
 */
public interface CxConnection {
	String getSessionID();
}
