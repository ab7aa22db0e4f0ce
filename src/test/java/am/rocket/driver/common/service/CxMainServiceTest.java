/*
 * Each test gets a fresh stub server built from a JSON fixture and a service made by Robolectric,
 * used both directly and through its binder interface. Log in is asynchronous: connect passes a
 * callback and then polls it while idling the main looper, so posted results are delivered.
 * tearDown ends the session and then stops the server.
 */
package am.rocket.driver.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.common.http.CxRequestResult;
import am.rocket.driver.taxi.driver.service.v1_2.ServiceContent_1_2;
import am.rocket.stubs.TaxiServer;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.cylevel.cx.crossplatform.data.communication.LoginResponseData;

/**
 * J5, service side: the bound service logs in to the taxi server stand-in and reports each
 * outcome to the logon callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CxMainServiceTest {

	private TaxiServer _server;
	private CxMainService _service;
	/**
	 * The service as a bound client sees it, through the interface wrapped around onBind's binder.
	 */
	private CxService _binder;

	/** The result of a log in, by the callback's method. */
	public static class Callback extends CxServiceLogonCallback.Stub {
		/**
		 * volatile so the polling loop in connect sees a value written on another thread.
		 */
		public volatile String result;

		@Override public void processOK() { result = "OK"; }
		@Override public void processUpdateRequired() { result = "UPDATE"; }
		@Override public void processInvalidPassword() { result = "PASSWORD"; }
		@Override public void processError(String message) { result = "ERROR: " + message; }
		/**
		 * The message of a second log on is dropped; only the outcome is recorded.
		 */
		@Override public void processSecondLogon(String message) { result = "SECOND"; }
	}

	@Before
	public void setUp() throws Exception {
		_server = new TaxiServer(0, new File("stubs/data/taxi-server.json"));
		_server.setCallbackWait(300);
		_server.start();
		// create() runs the service's onCreate, and get() returns the instance itself, so tests
		// can also call its methods directly.
		_service = Robolectric.buildService(CxMainService.class).create().get();
		_binder = CxService.Stub.asInterface(_service.onBind(new Intent()));
	}

	@After
	public void tearDown() {
		_service.disconnect();
		_server.stop();
	}

	/** Logs in through the binder and gives the outcome the callback heard. */
	public static String connect(CxService binder, String address, String login, String password) throws Exception {
		Callback callback = new Callback();
		binder.connect(address, null, login, password, callback);
		// Waits at most 500 rounds of 20 ms, about ten seconds. Each round idles the main looper
		// so callbacks posted to it run.
		for (int i = 0; i < 500 && callback.result == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Null when no outcome arrived in time.
		return callback.result;
	}

	private Object serviceCall(String method, String resultName) throws Exception {
		ParameterValuesParcelable result = _binder.serviceCall(method, null);
		// The lookup is case-sensitive, so "Result" and "RESULT" are different names; a missing
		// name makes get() throw NoSuchElementException.
		return result.getValues().stream().filter(v -> v.getName().equals(resultName)).findFirst().get().getValue();
	}

	@Test
	public void loginStartsTheSession() throws Exception {
		// The fixture account driver17 logs in, and the session content reports driver id 17.
		assertEquals("OK", connect(_binder, "http://127.0.0.1:" + _server.getPort(), "driver17", "secret"));
		assertTrue(_service.getContent() instanceof ServiceContent_1_2);
		assertEquals(17L, ((ServiceContent_1_2) _service.getContent()).getIDDriver());
		// The value is boxed, so it is compared with a boxed true.
		assertEquals(true, serviceCall("Common.IsModulesReady", "Result"));
		assertEquals(CxServiceState.Connected, _binder.getState());
	}

	@Test
	public void otherLoginOutcomes() throws Exception {
		String address = "http://127.0.0.1:" + _server.getPort();
		// The order matters: a wrong password and an account that needs an update both fail before
		// the successful log in.
		assertEquals("PASSWORD", connect(_binder, address, "driver17", "wrong"));
		assertEquals("UPDATE", connect(_binder, address, "driver18", "secret"));
		assertEquals("OK", connect(_binder, address, "driver17", "secret"));
		// A second log in of the account that already has a session reports a second log on.
		assertEquals("SECOND", connect(_binder, address, "driver17", "secret"));
		_server.stop();
		// With the server stopped, the attempt fails and the callback gets the service's
		// connection error text.
		assertEquals("ERROR: Не удалось подключиться к серверу", connect(_binder, address, "driver17", "secret"));

		// a log in that nobody listens to ends quietly, whatever the server says
		LoginResponseData incompatible = new LoginResponseData(new Date());
		incompatible.resultCode = LoginResponseData.LR_UnknownProtocolVersion;
		// With a null callback, onPostExecute must return without throwing, both for an
		// incompatible-protocol response and for a result with no response data.
		new LoginTask(_service, null, false, null).onPostExecute(new CxRequestResult<LoginResponseData>(1, incompatible, 200, null));
		new LoginTask(_service, null, false, null).onPostExecute(new CxRequestResult<LoginResponseData>(4, null, -1, null));
	}

	@Test
	public void uiAttachedAgainBeforeTheDetachRanKeepsItsCallback() throws Exception {
		assertEquals("OK", connect(_binder, "http://127.0.0.1:" + _server.getPort(), "driver17", "secret"));
		// An array, so the anonymous client can increment it.
		int[] refreshes = { 0 };
		_binder.attachUI(new CxServiceClient.Default());
		// The detach and the second attach happen before the looper runs anything queued by the
		// detach.
		_binder.detachUI();
		_binder.attachUI(new CxServiceClient.Default() {
			@Override public void refreshUI(boolean wholeUI, boolean local) { refreshes[0]++; }
		});
		// Runs the queued UI work; the second client must still be attached afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		int before = refreshes[0];
		_service.refreshUI(true);
		// A single refreshUI reaches the second client exactly once.
		assertEquals(before + 1, refreshes[0]);
	}

	@Test
	public void serviceCallWithoutSession() throws Exception {
		// Without a session, service calls still answer: GetTime sets the RESULT_UIRestart flag.
		assertEquals(true, serviceCall("Common.GetTime", "RESULT_UIRestart"));
		assertEquals(false, serviceCall("Common.IsServiceActive", "RESULT"));
		assertNull(_binder.getRemoteAddress());
		_service.disconnect();
		// After an explicit disconnect, the same call sets RESULT_UIExit instead.
		assertEquals(true, serviceCall("Common.GetTime", "RESULT_UIExit"));
	}
}
