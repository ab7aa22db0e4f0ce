/*
 * send returns at once, and the thread it starts does the work. The thread posts each file under
 * filesPath, with the file's name, the server, the login, the app and the device as query
 * parameters. It stops at the first failure and shows its toast through runOnUiThread.
 */
package am.rocket.driver.taxi.login;

import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.common.utils.TraceInfo;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the log files to the bug collector (its address is TraceInfo.URL), one POST each, on a
 * thread of its own; the result is shown as a toast.
 */
public final class LogSender {

	private static final MediaType TYPE = MediaType.parse("application/octet-stream");

	private LogSender() {
	}

	public static void send(final Activity activity, final String filesPath, final String server, final String login, final boolean deleteSent) {
		final String url = TraceInfo.URL;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null path, or listFiles returning null for a missing directory, means nothing
				// is sent and the toast says there are no logs.
				File[] files = filesPath == null ? null : new File(filesPath).listFiles();
				int sent = 0;
				String error = null;
				OkHttpClient client = new OkHttpClient();
				for (File file : files == null ? new File[0] : files) {
					HttpUrl address = HttpUrl.get(url).newBuilder().addQueryParameter("name", file.getName())
							.addQueryParameter("server", server).addQueryParameter("login", login)
							.addQueryParameter("app", TraceInfo.APP_PACKAGE + " " + TraceInfo.APP_VERSION)
							.addQueryParameter("device", TraceInfo.PHONE_MODEL + ", Android " + TraceInfo.ANDROID_VERSION).build();
					// try-with-resources closes each response. A non-2xx code, like an
					// IOException, stops the loop, so later files stay unsent and are kept.
					try (Response response = client.newCall(new Request.Builder().url(address).post(RequestBody.create(TYPE, file)).build()).execute()) {
						if (!response.isSuccessful()) {
							error = "HTTP " + response.code();
							break;
						}
					} catch (IOException e) {
						CxLog.w(e, "Unable to send the log file {0}", file.getName());
						error = e.getMessage();
						break;
					}
					// A file is counted and deleted only after its POST succeeds. For example,
					// three files with the second failing give sent 1, but the toast shows the
					// error, which takes precedence over the count.
					sent++;
					if (deleteSent)
						file.delete();
				}
				final String message = error != null ? "Не удалось отправить журналы: " + error
						: sent == 0 ? "Нет журналов для отправки" : "Журналы отправлены: " + sent;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}
}
