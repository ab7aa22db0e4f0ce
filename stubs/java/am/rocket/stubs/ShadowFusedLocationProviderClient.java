package am.rocket.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for Google Play services' fused location, a host program on the device that these
 * machines lack: a Robolectric shadow of FusedLocationProviderClient (registered in
 * robolectric.properties) that hands the fixes of the app's LocationManager, GPS provider, to the
 * callback the app registers. Runs and tests give fixes with ShadowLocationManager.simulateLocation.
 */
@Implements(FusedLocationProviderClient.class)
public class ShadowFusedLocationProviderClient {

	@RealObject
	private FusedLocationProviderClient _client;

	private final Map<LocationCallback, LocationListener> _listeners = new HashMap<LocationCallback, LocationListener>();

	private LocationManager locationManager() {
		return (LocationManager) _client.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	@Implementation
	protected Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
			}
		};
		_listeners.put(callback, listener);
		locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), request.getSmallestDisplacement(), listener, looper);
		return Tasks.forResult(null);
	}

	@Implementation
	protected Task<Void> removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = _listeners.remove(callback);
		if (listener != null)
			locationManager().removeUpdates(listener);
		return Tasks.forResult(null);
	}
}
