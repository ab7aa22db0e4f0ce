package am.rocket.driver.taxi.driver.service.rocket;

import static am.rocket.driver.common.service.CxServerConnectionTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import am.rocket.driver.R;
import am.rocket.driver.RocketDriverApp;
import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.ui.ServiceHelper;
import am.rocket.driver.taxi.driver.ui.OrdersTest;
import am.rocket.driver.taxi.login.Login;
import am.rocket.driver.taxi.login.LoginTest;
import am.rocket.reactive.driver.LatLonRequest;
import am.rocket.stubs.DriverServiceServer;
import am.rocket.stubs.RocketServer;
import am.rocket.stubs.TaxiServer;

/**
 * J19: from a fresh start, the first log in through Login streams the GPS fixes over gRPC to the
 * DriverService stand-in, with the driver's BCrypt token (the stand-in refuses any other); a later
 * Retry replaces the stream, and the channel it replaces is shut down. The
 * class has a sandbox of its own (another instrumentation config), so that RocketServiceContent is
 * first loaded by this log in, as on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "am.rocket.driver.taxi.driver.service.rocket")
public class RocketServiceContentTest {

	@Test
	public void firstLogInStreamsFixesWithTheDriversToken() throws Exception {
		RocketDriverApp app = RocketDriverApp.i();
		DriverServiceServer reactive = new DriverServiceServer(0, new File("stubs/data/taxi-server.json"));
		RocketServer rocket = new RocketServer(app.getString(R.string.rocket_endpoint_url));
		TaxiServer taxi = new TaxiServer(0, new File("stubs/data/taxi-server.json"));
		taxi.setCallbackWait(300);
		taxi.start();
		try {
			synchronized (rocket) {
				((ObjectNode) rocket.state().get("settings")).put("reactivePort", reactive.port());
			}
			CxMainService service = Robolectric.setupService(CxMainService.class);
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CxMainService.class), service.onBind(null));
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
			LoginTest.save(LoginTest.connection("Стенд", "127.0.0.1:" + taxi.getPort(), "driver17", "secret", null));

			Login login = Robolectric.buildActivity(Login.class).setup().get();
			ViewGroup rows = (ViewGroup) login.findViewById(R.id.listView1);
			waitFor(() -> rows.getChildCount() == 4);
			rows.getChildAt(3).performClick();
			waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);

			for (int i = 0; i < 200 && reactive.positions().isEmpty(); i++) {
				OrdersTest.move(40.1776);
				Thread.sleep(50);
			}
			assertEquals(0, reactive.refused());
			LatLonRequest fix = reactive.positions().get(0);
			assertEquals(40.1776, fix.getLat(), 0);
			assertEquals(44.5126, fix.getLon(), 0);
			assertEquals(5f, fix.getRadius(), 0);
			assertTrue(fix.getToken().startsWith("17_$2a$"));

			// a Retry, as a new log in pushes it, replaces the stream: the old one ends with its channel
			RocketServiceContent.SERVICE_PUB_SUB.onNext(new RocketServiceContent.Retry(false));
			waitFor(() -> reactive.streams() == 2 && reactive.open() == 1);
			int fixes = reactive.positions().size();
			for (int i = 0; i < 60; i++) {
				OrdersTest.move(40.1776);
				Thread.sleep(50);
			}
			assertTrue(reactive.positions().size() > fixes);
			assertEquals(2, reactive.streams());
		} finally {
			if (ServiceHelper.tryGetService() != null)
				ServiceHelper.getService().disconnect();
			shadowOf(Looper.getMainLooper()).idle();
			ServiceHelper.closeServiceConnection(app);
			rocket.stop();
			reactive.stop();
			taxi.stop();
		}
	}
}
