package am.rocket.driver.common.utils;

import am.rocket.driver.RocketDriverApp;

import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

import ru.cylevel.cx.crossplatform.utils.InternalLog;

/**
 * Joins the log of the cross-platform classes (InternalLog) to the app's log, and fills TraceInfo:
 * the device, the app and the folder of the log files.
 */
public final class CPInternalLog {

	private static boolean _initialized;

	private CPInternalLog() {
	}

	public static synchronized void init() {
		if (_initialized)
			return;
		_initialized = true;
		InternalLog.setWriter(new InternalLog.Writer() {
			@Override
			public void write(String message, Throwable e) {
				if (e == null)
					CxLog.d(20, "{0}", message);
				else
					CxLog.w(e, "{0}", message);
			}
		});
		TraceInfo.ANDROID_VERSION = Build.VERSION.RELEASE;
		TraceInfo.PHONE_MODEL = Build.MANUFACTURER + " " + Build.MODEL;
		RocketDriverApp app = RocketDriverApp.i();
		if (app != null) {
			TraceInfo.APP_PACKAGE = app.getPackageName();
			try {
				TraceInfo.APP_VERSION = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				CxLog.w(e, "Unable to get application version");
			}
			File logs = new File(app.getFilesDir(), "logs");
			logs.mkdirs();
			TraceInfo.FILES_PATH = logs.getAbsolutePath();
		}
	}
}
