package am.rocket.driver.taxi.driver.service.rocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import am.rocket.driver.R;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.taxi.login.ConnectionInfo;
import am.rocket.driver.taxi.login.IDDriver;
import am.rocket.reactive.driver.LatLonRequest;
import am.rocket.stubs.DriverServiceServer;
import am.rocket.stubs.RocketServer;

/**
 * J19: GPS fixes streamed over gRPC to the DriverService stand-in with the driver's BCrypt token;
 * a wrong token is refused. Tracking starts before the settings are there, as it may in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class RocketServiceContentTest {

	private static void streamUntil(double lat, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			RocketServiceContent.GPS_DATA_PUBLISH_SUBJECT.onNext(new RocketServiceContent.GPSData(lat, 44.51, 5f, System.currentTimeMillis()));
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void login(String password) {
		ConnectionInfo info = new ConnectionInfo();
		info.Login = "driver17";
		info.Password = password;
		Credentials.writeConnectionInfo(info);
		Credentials.writeIDDriver(new IDDriver(17L));
		RocketServiceContent.SERVICE_PUB_SUB.onNext(new RocketServiceContent.Retry(false));
	}

	@Test
	public void fixesReachTheServerWithAnAcceptedTokenOnly() throws Exception {
		// no settings yet: no address to connect to
		RocketServiceContent.SERVICE_PUB_SUB.onNext(new RocketServiceContent.Retry(false));

		DriverServiceServer reactive = new DriverServiceServer(0, new File("stubs/data/taxi-server.json"));
		RocketServer rocket = new RocketServer(RocketDriverApp.i().getString(R.string.rocket_endpoint_url));
		try {
			synchronized (rocket) {
				((ObjectNode) rocket.state().get("settings")).put("reactivePort", reactive.port());
			}
			boolean[] saved = new boolean[1];
			Endpoint.observeSettings().subscribe(settings -> saved[0] = true);
			streamUntil(0, () -> saved[0]);

			login("wrong");
			streamUntil(40.1, () -> reactive.refused() > 0);
			assertTrue(reactive.refused() > 0);
			assertEquals(0, reactive.positions().size());

			login("secret");
			streamUntil(40.2, () -> !reactive.positions().isEmpty());
			LatLonRequest fix = reactive.positions().get(0);
			assertEquals(40.2, fix.getLat(), 0);
			assertEquals(44.51, fix.getLon(), 0);
			assertEquals(5f, fix.getRadius(), 0);
			assertTrue(fix.getToken().startsWith("17_$2a$"));
		} finally {
			rocket.stop();
			reactive.stop();
		}
	}
}
