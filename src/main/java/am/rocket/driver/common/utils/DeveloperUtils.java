package am.rocket.driver.common.utils;

import android.os.Build;

public final class DeveloperUtils {

	private DeveloperUtils() {
	}

	/**
	 * Android before 2.2, whose HTTP keep-alive is broken.
	 */
	public static boolean isLessFROYO() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}
}
