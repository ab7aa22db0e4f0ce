package am.rocket.driver.common.service;

import java.util.Map;

/**
 * A part of the session content: it adds its methods to the content's method maps and is stopped
 * when the content closes.
 */
public interface ServiceModule {

	void registerSyncMethods(Map<String, SyncCallMethod> methods);

	void registerAsyncMethods(Map<String, AsyncCallMethod> methods);

	/**
	 * Whether the module has what it needs to work (its data loaded).
	 */
	boolean isReady();

	void stop();
}
