package am.rocket.driver;

import am.rocket.driver.common.utils.CxLog;

import android.app.Application;

/**
 * The application: gives the classes that have no context of their own the app's context.
 */
public class RocketDriverApp extends Application {

	private static RocketDriverApp _instance;

	public static RocketDriverApp i() {
		return _instance;
	}

	/**
	 * The push token was refreshed (GCMInstanceIDListenerService). The app registers its token with
	 * no server of its own (neither the taxi server nor the Rocket endpoint takes one), so the
	 * refresh is only logged.
	 */
	public static void updateFirebase() {
		CxLog.w("Push token refreshed");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
	}
}
