package am.rocket.driver.common.service;

import java.util.Map;

/**
 * A module with no methods of its own that is ready at once.
 */
public abstract class ServiceModuleBase implements ServiceModule {

	@Override
	public void registerSyncMethods(Map<String, SyncCallMethod> methods) {
	}

	@Override
	public void registerAsyncMethods(Map<String, AsyncCallMethod> methods) {
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void stop() {
	}
}
