package am.rocket.driver.taxi.driver.service.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import am.rocket.driver.common.service.CxMainService;
import am.rocket.driver.common.service.CxMainServiceTest;
import am.rocket.driver.common.service.CxService;
import am.rocket.driver.gpsservice.GpsService;
import am.rocket.stubs.TaxiServer;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.cylevel.cx.crossplatform.data.binary.ParamValue;

/**
 * J18: fixes given through the LocationManager (GPS provider) reach the taxi server stand-in in
 * the callback extra data (id car, lat, lon, speed) and Taxi.GetGPSInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceContentGpsTest {

	public static Location fix(double lat, double lon, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(speed);
		location.setAccuracy(5);
		return location;
	}

	@Test
	public void fixesReachTheCallbackDataAndGetGPSInfo() throws Exception {
		TaxiServer server = new TaxiServer(0, new File("stubs/data/taxi-server.json"));
		server.setCallbackWait(300);
		server.start();
		// Statics outlive a test class in Robolectric's sandbox: a session an earlier class left
		// running would keep its GpsService, bound to that class's location manager.
		GpsService.deinitialize();
		CxMainService service = Robolectric.buildService(CxMainService.class).create().get();
		try {
			CxService binder = CxService.Stub.asInterface(service.onBind(new Intent()));
			assertEquals("OK", CxMainServiceTest.connect(binder, "http://127.0.0.1:" + server.getPort(), "driver17", "secret"));

			// the first fix seeds the position, the second gives the speed: 10 m/s = 36 km/h
			LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(locationManager).simulateLocation(fix(40.18, 44.51, 0));
			shadowOf(locationManager).simulateLocation(fix(40.19, 44.52, 10));
			for (int i = 0; i < 100 && server.getLastExtraData(17) == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertArrayEquals(new Object[] { 5L, 40.19, 44.52, 36.0 }, server.getLastExtraData(17));

			// two satellites, one of them used in the fix
			GnssStatus.Builder status = new GnssStatus.Builder();
			for (boolean used : new boolean[] { true, false })
				status.addSatellite(GnssStatus.CONSTELLATION_GPS, used ? 1 : 2, 30, 45, 90, true, true, used, false, 0, false, 0);
			shadowOf(locationManager).simulateGnssStatus(status.build());
			shadowOf(Looper.getMainLooper()).idle();

			Map<String, Object> info = new HashMap<String, Object>();
			for (ParamValue value : binder.serviceCall("Taxi.GetGPSInfo", null).getValues())
				info.put(value.getName(), value.getValue());
			assertEquals(Map.of("SPEED", 36.0, "SAT_IN_USE", 1, "SAT_TOTAL", 2), info);
		} finally {
			service.disconnect();
			server.stop();
		}
	}
}
