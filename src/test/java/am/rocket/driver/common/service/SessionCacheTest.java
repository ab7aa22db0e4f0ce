package am.rocket.driver.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.common.data.ParameterValuesParcelable;
import am.rocket.driver.taxi.driver.service.v1_2.ServiceContent_1_2;
import am.rocket.driver.taxi.driver.ui.OrdersTest;
import am.rocket.stubs.TaxiServer;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;
import ru.cylevel.cx.crossplatform.utils.InternalClock;

/**
 * J21: the session saved to its cache file and restored on a fresh start, a running trip going on
 * counting (J10); a lost connection recovered by logging in again, the content carrying on.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCacheTest {

	private static final File DATA = new File("stubs/data/taxi-server.json");

	private TaxiServer _server;
	private CxMainService _service;
	private CxService _binder;

	@Before
	public void setUp() throws Exception {
		_server = new TaxiServer(0, DATA);
		_server.setCallbackWait(300);
		_server.start();
	}

	@After
	public void tearDown() {
		_service.disconnect();
		_server.stop();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.call());
	}

	/** A new service logged in as driver20, whose session has order 501. */
	private ServiceContent_1_2 login() throws Exception {
		_service = Robolectric.buildService(CxMainService.class).create().get();
		CxService binder = _binder = CxService.Stub.asInterface(_service.onBind(new Intent()));
		CxMainServiceTest.Callback callback = new CxMainServiceTest.Callback();
		for (int attempt = 0; attempt < 20 && !"OK".equals(callback.result); attempt++) {
			// The previous session's logout runs on its own thread: until it is through, the
			// server answers "second logon".
			callback.result = null;
			binder.connect("http://127.0.0.1:" + _server.getPort(), null, "driver20", "secret", callback);
			waitFor(() -> callback.result != null);
		}
		assertEquals("OK", callback.result);
		return (ServiceContent_1_2) _service.getContent();
	}

	/** The results of a service call, by name. */
	private Map<String, Object> call(String method, ParamValue... params) throws Exception {
		Map<String, Object> values = new HashMap<String, Object>();
		for (ParamValue value : _binder.serviceCall(method, new ParameterValuesParcelable(params)).getValues())
			values.put(value.getName(), value.getValue());
		return values;
	}

	/** A fix of the GPS provider, as the host gives it, then the taximeter's values. */
	private Map<String, Object> move(double latitude) throws Exception {
		OrdersTest.move(latitude);
		return call("Taxi.GetTaximeterValues");
	}

	@Test
	public void runningTripRestoredFromItsCacheFileGoesOnCounting() throws Exception {
		InternalClock.setNow(new Date(1767261600000L));
		try {
			ServiceContent_1_2 content = login();
			assertEquals(Long.valueOf(501), content.IDCurrentOrder.get());
			waitFor(() -> Boolean.TRUE.equals(call("Taxi.IsTaximeterActive").get("Result")));
			call("Taxi.SetCurrentArea", new ParamValue("ID", 1L));
			move(40.1776);
			// 10 km north (10000.2 m) in the area "Город": (10 - 2) * 20 and the markups 50 and 150, 10 % off,
			// up to tens
			waitFor(() -> Double.valueOf(330).equals(move(40.26766).get("COST")));
			assertEquals(10.0, move(40.26766).get("DISTANCE"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			assertTrue(Arrays.stream(_service.fileList()).anyMatch(name -> name.endsWith(".cxcache")));

			_service.disconnect();
			ServiceContent_1_2 restored = login();
			assertNotSame(content, restored);
			assertEquals(Integer.valueOf(5), restored.CurrentOrderState.get());
			waitFor(() -> Double.valueOf(330).equals(move(40.26766).get("COST")));
			// 5 km more (5000.1 m) adds to the restored distance: (15 - 2) * 20 + 200, 10 % off, up to tens
			Map<String, Object> values = move(40.31269);
			assertEquals(15.0, values.get("DISTANCE"));
			assertEquals(420.0, values.get("COST"));
		} finally {
			InternalClock.setNow(null);
		}
	}

	@Test
	public void lostConnectionRecoveredByReconnecting() throws Exception {
		ServiceContent_1_2 content = login();
		content.CurrentOrderCost.set(77.0);
		CxServerConnection lost = _service.getConnection();
		int port = _server.getPort();

		_server.stop();
		waitFor(() -> !lost.isOnline());
		assertFalse(content.isOnline());

		_server = new TaxiServer(port, DATA);
		_server.setCallbackWait(300);
		_server.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		waitFor(() -> _service.getConnection() != lost && _service.getConnection().isOnline());
		ServiceContent_1_2 reconnected = (ServiceContent_1_2) _service.getContent();
		assertNotSame(content, reconnected);
		assertEquals(Double.valueOf(77.0), reconnected.CurrentOrderCost.get());
	}
}
