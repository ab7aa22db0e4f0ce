package am.rocket.driver;

import android.app.Application;

/**
 * The application: gives the classes that have no context of their own the app's context.
 */
public class RocketDriverApp extends Application {

	private static RocketDriverApp _instance;

	public static RocketDriverApp i() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
	}
}
