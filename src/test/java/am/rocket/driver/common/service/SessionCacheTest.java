package am.rocket.driver.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.taxi.driver.service.v1_2.ServiceContent_1_2;
import am.rocket.stubs.TaxiServer;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J21: the session saved to its cache file and restored on a fresh start; a lost connection
 * recovered by logging in again, the content carrying on.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionCacheTest {

	private static final File DATA = new File("stubs/data/taxi-server.json");

	private TaxiServer _server;
	private CxMainService _service;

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

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** A new service logged in as driver20, whose session has order 501. */
	private ServiceContent_1_2 login() throws Exception {
		_service = Robolectric.buildService(CxMainService.class).create().get();
		CxService binder = CxService.Stub.asInterface(_service.onBind(new Intent()));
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

	@Test
	public void sessionRestoredFromItsCacheFile() throws Exception {
		ServiceContent_1_2 content = login();
		assertEquals(Long.valueOf(501), content.IDCurrentOrder.get());
		content.CurrentOrderState.set(5);
		content.CurrentOrderCost.set(123.5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(Arrays.stream(_service.fileList()).anyMatch(name -> name.endsWith(".cxcache")));

		_service.disconnect();
		ServiceContent_1_2 restored = login();
		assertNotSame(content, restored);
		assertEquals(Integer.valueOf(5), restored.CurrentOrderState.get());
		assertEquals(Double.valueOf(123.5), restored.CurrentOrderCost.get());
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
