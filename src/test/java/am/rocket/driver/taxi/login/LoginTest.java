/*
 * Drives the Login launcher under Robolectric against a local TaxiServer and RocketServer. setUp
 * binds CxMainService in process and tearDown unbinds it. Connections are seeded by save into the
 * file Login reads, and rows are read back through the list adapter. Dialogs, ConnectionInfoForm
 * and MainTabs are opened by hand from the intents Login starts, and results go back through
 * closeForm. The Rocket server's state is changed while holding its lock. The static helpers
 * waitFor, connection and save are also used by LoginLauncher and RegisterActivityTest.
 */
package am.rocket.driver.taxi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.R;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.common.data.BinaryRWHelper;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.ui.MainTabs;
import am.rocket.driver.common.ui.ServiceHelper;
import am.rocket.driver.common.utils.TraceInfo;
import am.rocket.driver.taxi.driver.service.rocket.model.Settings;
import am.rocket.stubs.BugCollectorServer;
import am.rocket.stubs.RocketServer;
import am.rocket.stubs.TaxiServer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J1-J5, J7: the launcher as the app starts it, against the stand-ins of the taxi server and the
 * Rocket REST server, with the service bound in process.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private RocketDriverApp _app;
	private RocketServer _rocket;
	private TaxiServer _taxi;
	/**
	 * Intent of the form last opened by openForm; closeForm returns the form's result against it,
	 * so each closeForm answers the latest openForm.
	 */
	private Intent _formIntent;

	/**
	 * Each test gets fresh servers and a freshly created CxMainService, whose binder answers any
	 * bind to that component.
	 */
	@Before
	public void setUp() throws Exception {
		_app = RocketDriverApp.i();
		_rocket = new RocketServer(_app.getString(R.string.rocket_endpoint_url));
		_taxi = new TaxiServer(0, new File("stubs/data/taxi-server.json"));
		_taxi.start();
		CxMainService service = Robolectric.setupService(CxMainService.class);
		shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, CxMainService.class), service.onBind(null));
		shadowOf(_app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) _app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@After
	public void tearDown() {
		// ServiceHelper keeps the connection through static calls, so it is closed for every test
		// before the servers stop.
		ServiceHelper.closeServiceConnection(_app);
		_rocket.stop();
		_taxi.stop();
	}

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 10 ms between checks (about 5 s
	 * of sleep). It then asserts the condition once more, so a wait that runs out fails the test
	 * instead of letting it go on.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Only Server1 is set as the address; a null settingsPassword lets the row's item button open
	 * the form without a password dialog, as the tests using it show.
	 */
	public static ConnectionInfo connection(String name, String server, String login, String password, String settingsPassword) {
		ConnectionInfo info = new ConnectionInfo();
		info.Name = name;
		info.Server1 = server;
		info.Login = login;
		info.Password = password;
		info.SettingsPassword = settingsPassword;
		return info;
	}

	ConnectionInfo local(String name, String password) {
		// Points at this test's TaxiServer by the port it actually serves, as driver17.
		return connection(name, "127.0.0.1:" + _taxi.getPort(), "driver17", password, null);
	}

	/** Connections saved as the app saves them, before it starts. */
	public static void save(ConnectionInfo... items) throws Exception {
		// The list written starts with a null entry, then the given items in order; it goes to the
		// private file dataConnections, which Login reads when it starts, so save must run before
		// the activity is built.
		ConnectionInfoList list = new ConnectionInfoList();
		list.add(null);
		list.addAll(Arrays.asList(items));
		try (OutputStream os = RocketDriverApp.i().openFileOutput("dataConnections", Context.MODE_PRIVATE)) {
			BinaryRWHelper.write(os, list);
		}
	}

	/** Login started; the service bound and the settings (with the registration row) received. */
	ActivityController<Login> start(Intent intent) throws InterruptedException {
		// Returns only once the service is bound and the Rocket settings have added the
		// registration row, so callers need registration on in the server state.
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class, intent).setup();
		waitFor(() -> ServiceHelper.hasServiceConnection() && rows(controller.get()).contains("Регистрация водителя"));
		return controller;
	}

	/**
	 * Builds every row through the adapter with no view to reuse, so rows off screen count too,
	 * and reads each row's text_name.
	 */
	static List<String> rows(Login login) {
		ListView list = (ListView) login.findViewById(R.id.listView1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_name)).getText().toString());
		return rows;
	}

	static View row(Login login, String name) {
		ListView list = (ListView) login.findViewById(R.id.listView1);
		ListAdapter adapter = list.getAdapter();
		// The name must be in the list, since indexOf gives -1 otherwise and getView then fails;
		// the view is a new one from the adapter, and the tests click it to drive Login.
		View row = adapter.getView(rows(login).indexOf(name), null, list);
		return row;
	}

	static void button(Login login, String name) {
		// Opens the connection's settings, through the password dialog when the connection has a
		// settings password.
		row(login, name).findViewById(R.id.button_item).performClick();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void yes() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the click posted before the test reads the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void password(String password) {
		((EditText) dialog().findViewById(R.id.text_password)).setText(password);
		// Types into the latest dialog's password field and confirms it.
		yes();
	}

	static void set(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	ConnectionInfoForm openForm(Login login) {
		// getNextStartedActivityForResult takes the intent off the shadow's queue, so each
		// openForm needs a newly started form, as after a copy.
		_formIntent = shadowOf(login).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ConnectionInfoForm.class, _formIntent).setup().get();
	}

	void closeForm(Login login, ConnectionInfoForm form) {
		assertTrue(form.isFinishing());
		// Robolectric does not deliver a finished activity's result on its own; the form's result
		// code and data are passed to Login's onActivityResult here.
		shadowOf(login).receiveResult(_formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	@Test
	public void startShowsTheListAndBindsTheService() throws Exception {
		// The Rocket server answers under this same lock, so its state is changed while holding
		// it; with registration off, no registration row may appear.
		synchronized (_rocket) {
			((com.fasterxml.jackson.databind.node.ObjectNode) _rocket.state().get("settings")).put("registration", false);
		}
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
		Login login = controller.get();
		// Settings read back with connecto equal to C_SHARP show that the Rocket settings have
		// been received.
		waitFor(() -> ServiceHelper.hasServiceConnection() && Settings.C_SHARP.equals(Settings.readSettings().getConnecto()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Новое подключение", "Rocket"), rows(login));
		assertEquals("Версия: 1.0", ((TextView) login.findViewById(R.id.text_version)).getText().toString());
		// the launcher's layout has no progress page
		login.resetProgressBar();
		assertFalse(login.isProgressBarVisible());

		synchronized (_rocket) {
			((com.fasterxml.jackson.databind.node.ObjectNode) _rocket.state().get("settings")).put("registration", true);
		}
		// Pausing and resuming makes Login fetch the settings again, now with registration on, and
		// the row appears first.
		controller.pause().resume();
		waitFor(() -> rows(login).size() == 3);
		assertEquals(Arrays.asList("Регистрация водителя", "Новое подключение", "Rocket"), rows(login));
	}

	@Test
	public void connectionAddedThroughTheFormAndEmptyFieldRefused() throws Exception {
		ActivityController<Login> controller = start(null);
		Login login = controller.get();
		row(login, "Новое подключение").performClick();
		ConnectionInfoForm form = openForm(login);
		// A new connection's form hides the remove button.
		assertEquals(View.GONE, form.findViewById(R.id.button_remove).getVisibility());
		set(form, R.id.value_name, "Стенд");
		set(form, R.id.value_server1, "127.0.0.1:8080/driver");
		form.findViewById(R.id.button_ok).performClick();
		// With the login still empty, OK leaves the form open and puts an error on the login
		// field.
		assertFalse(form.isFinishing());
		assertNotNull(((EditText) form.findViewById(R.id.value_login)).getError());

		set(form, R.id.value_login, "driver17");
		form.findViewById(R.id.button_ok).performClick();
		// The insert result reaches Login only through closeForm, after which the new row shows.
		assertEquals(ConnectionInfoForm.RESULT_INSERT, shadowOf(form).getResultCode());
		closeForm(login, form);
		assertTrue(rows(login).contains("Стенд"));

		// Destroying Login and starting it again shows the new connection was written to storage,
		// not only kept in the list.
		controller.pause().stop().destroy();
		assertTrue(rows(start(null).get()).contains("Стенд"));
	}

	@Test
	public void connectionEditedCopiedAndRemovedBehindTheSettingsPassword() throws Exception {
		save(connection("Офис", "127.0.0.1:8080/driver", "driver17", null, "1234"));
		Login login = start(null).get();
		button(login, "Офис");
		password("0000");
		// A wrong settings password gives a toast and starts no form.
		assertEquals("Некорректный пароль", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(login).peekNextStartedActivityForResult());

		button(login, "Офис");
		password("1234");
		ConnectionInfoForm form = openForm(login);
		set(form, R.id.value_name, "Офис 2");
		form.findViewById(R.id.button_ok).performClick();
		closeForm(login, form);
		assertTrue(rows(login).contains("Офис 2"));

		button(login, "Офис 2");
		password("1234");
		form = openForm(login);
		form.findViewById(R.id.button_copy).performClick();
		// Confirming the copy finishes the form; once its result is delivered, Login starts the
		// copy's form at once, without the password dialog.
		yes();
		closeForm(login, form);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("пароль для доступа к его параметрам был сброшен"));
		form = openForm(login); // the copy's form, opened at once: no password to ask
		// The copy gets the name with a suffix and an empty settings password.
		assertEquals("Офис 2 Копия", ((EditText) form.findViewById(R.id.value_name)).getText().toString());
		assertEquals("", ((EditText) form.findViewById(R.id.value_settings_password)).getText().toString());
		form.findViewById(R.id.button_cancel).performClick();
		closeForm(login, form);

		button(login, "Офис 2");
		password("1234");
		form = openForm(login);
		form.findViewById(R.id.button_remove).performClick();
		yes();
		closeForm(login, form);
		// Only the copy is left, after the fixed rows.
		assertEquals(Arrays.asList("Регистрация водителя", "Новое подключение", "Rocket", "Офис 2 Копия"), rows(login));
	}

	@Test
	public void addLinkImportedAfterConfirmationAndMalformedOneRefused() throws Exception {
		byte[] data = connection("Из ссылки", "127.0.0.1:8080/driver", "driver17", null, null).toByteArray();
		// Base64 text may hold +, / and =, so it is URI-encoded before going into the link's path.
		String link = "rocketdriver://connection/ADD/" + Uri.encode(Base64.getEncoder().encodeToString(data));
		Login login = start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Применить параметры подключения \"Из ссылки\"?"));
		yes();
		assertEquals("Подключение \"Из ссылки\" добавлено успешно", ShadowToast.getTextOfLatestToast());
		assertTrue(rows(login).contains("Из ссылки"));

		// XOR with 0x55 changes the first byte of the same data, and the test expects the second
		// link to fail to parse.
		data[0] ^= 0x55;
		link = "rocketdriver://connection/ADD/" + Uri.encode(Base64.getEncoder().encodeToString(data));
		start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		assertEquals("Не удалось прочитать параметры подключения", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removedConnectionIsTheEditedOneAfterTheListIsMadeAgain() throws Exception {
		save(connection("Офис", "127.0.0.1:8080/driver", "driver17", null, null), connection("Склад", "127.0.0.1:8080/driver", "driver17", null, null));
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
		waitFor(() -> rows(controller.get()).size() == 5);

		// the list made again (a turn of the screen) while the form is open, the registration row not there yet
		button(controller.get(), "Склад");
		// Login is paused and stopped while the form is open, as when it goes to the background.
		controller.pause().stop();
		ConnectionInfoForm form = openForm(controller.get());
		form.findViewById(R.id.button_remove).performClick();
		yes();
		android.os.Bundle state = new android.os.Bundle();
		// The saved state is all the recreated Login gets; the form's remove result is delivered
		// between start and resume, before the list is made again.
		controller.saveInstanceState(state).destroy();
		ActivityController<Login> again = Robolectric.buildActivity(Login.class).create(state).start();
		closeForm(again.get(), form);
		again.resume();
		waitFor(() -> rows(again.get()).size() == 4);
		// Склад, whose form was open, is the one removed, though the list was rebuilt and the
		// registration row shifted the positions.
		assertEquals(Arrays.asList("Регистрация водителя", "Новое подключение", "Rocket", "Офис"), rows(again.get()));
	}

	/** Logs in with "Стенд"; "Чужой" has a wrong password. */
	Login logIn() throws Exception {
		// The connection with the wrong password is clicked first and its toast awaited, so the
		// good login follows a refused one on the same service.
		save(local("Чужой", "wrong"), local("Стенд", "secret"));
		Login login = start(null).get();
		row(login, "Чужой").performClick();
		waitFor(() -> "Неверный логин или пароль".equals(ShadowToast.getTextOfLatestToast()));
		row(login, "Стенд").performClick();
		// A successful login shows as MainTabs started for result.
		waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
		return login;
	}

	@Test
	public void logInReachesMainTabsAndWrongPasswordIsShown() throws Exception {
		Login login = logIn();
		Intent main = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(MainTabs.class.getName(), main.getComponent().getClassName());
	}

	@Test
	public void versionNotAllowedIsRecheckedOnlyWhileLoginLives() throws Exception {
		synchronized (_rocket) {
			// With 0.9 added to the server's versions, logging in opens a market link instead of
			// MainTabs.
			_rocket.state().putArray("versions").add("0.9");
		}
		save(local("Стенд", "secret"));
		ActivityController<Login> controller = start(null);
		Login login = controller.get();
		row(login, "Стенд").performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals("market", shadowOf(login).getNextStartedActivity().getData().getScheme());
		// After 15 s of looper time the check runs again; the first intent was already taken off
		// the queue, so a second market link means a new start.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals("market", shadowOf(login).getNextStartedActivity().getData().getScheme());

		controller.pause().stop().destroy();
		// After Login is destroyed, the same time passes and the looper runs about a second more,
		// yet nothing starts: the recheck ends with the activity.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(null, shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void homePageListsItsMenuAndLogsOut() throws Exception {
		Login login = logIn();
		MainTabs main = Robolectric.buildActivity(MainTabs.class, shadowOf(login).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The menu holds as many rows as UIContent has pages: every page but home, plus the exit
		// row.
		ListView home = (ListView) main.findViewById(R.id.listView);
		// the pages but home, then the exit
		assertEquals(org.robolectric.util.ReflectionHelpers.<am.rocket.driver.taxi.driver.ui.UIContent>getField(main, "_content").getPages().size(),
				home.getAdapter().getCount());
		View exit = home.getAdapter().getView(home.getAdapter().getCount() - 1, null, home);
		assertEquals("Выход из системы", ((TextView) exit.findViewById(R.id.cx_list_item_text)).getText().toString());
		exit.performClick();
		yes();
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		// Any exception from getService counts as not done, and the poll goes on until the service
		// is Initialized again.
		waitFor(() -> {
			try {
				return ServiceHelper.getService().getState() == am.rocket.driver.common.service.CxServiceState.Initialized;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void uncaughtExceptionLoggedAndLogsSentFromTheForm() throws Exception {
		// the collector's address is a setting: here the stand-in on loopback
		TraceInfo.URL = "http://127.0.0.1:18097/CxWebBugCollector/Add/";
		// TraceInfo.URL is static, so this loopback address stays set for later tests in the same
		// run; the collector serves that fixed port.
		BugCollectorServer collector = new BugCollectorServer(TraceInfo.URL);
		try {
			save(connection("Офис", "127.0.0.1:8080/driver", "driver17", null, null));
			Login login = start(null).get();
			Thread worker = new Thread(() -> {
				throw new IllegalStateException("Сбой для журнала");
			}, "worker");
			worker.start();
			// Joining the worker means its uncaught exception has been handled before the logs are
			// sent.
			worker.join();
			// Офис has no settings password, so the item button opens the form directly.
			button(login, "Офис");
			ConnectionInfoForm form = openForm(login);
			form.findViewById(R.id.button_send_logs).performClick();
			yes();
			waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Журналы отправлены"));
			BugCollectorServer.Report report = collector.reports().get(0);
			String log = new String(report.content, StandardCharsets.UTF_8);
			assertTrue(log, log.contains("Uncaught exception in thread worker; Android ") && log.contains("IllegalStateException: Сбой для журнала"));
			// The report carries driver17, the login of the connection the form belongs to.
			assertEquals("driver17", report.query.get("login"));
		} finally {
			// Stopped even when an assertion fails.
			collector.stop();
		}
	}
}
