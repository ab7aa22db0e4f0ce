/*
 * Holds the location state and platform hooks behind GpsService. The constructor gets the
 * LocationManager, requests high-accuracy fused updates with zero intervals, and registers a
 * location callback and a GNSS status callback. The location callback filters fixes by accuracy,
 * smooths the speed in km/h, and while IsTracked is set adds displacement in kilometres once it
 * passes an accuracy-dependent threshold. The static instance and GPSDisabledOnTracking are shared
 * with GpsService, and close undoes the registrations.
 */
package am.rocket.driver.gpsservice;

import am.rocket.driver.common.utils.CxLog;
import am.rocket.driver.common.utils.PropertyWithEventSynchronized;
import am.rocket.driver.taxi.driver.service.rocket.Endpoint;
import am.rocket.driver.taxi.driver.service.rocket.RocketServiceContent;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.IntentSender;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;

import ru.cylevel.cx.crossplatform.utils.InternalClock;

public class GpsServiceInternal {
	/**
	 * Set only by internalInitialize and cleared by GpsService.deinitialize.
	 */
	static GpsService instance;
	
	/**
	 * Set by the availability callback when location is lost while tracking; only startTracking
	 * and restartTracking clear it.
	 */
	static boolean GPSDisabledOnTracking = false;
	/**
	 * Kilometres, truncated to whole metres on each addition.
	 */
	public final PropertyWithEventSynchronized<Double> TrackedDistance = new PropertyWithEventSynchronized<Double>("TrackedDistance", 30, 0.0);
	public final PropertyWithEventSynchronized<Location> LastLocation = new PropertyWithEventSynchronized<Location>("LastLocation", 30, null); 
	/**
	 * Smoothed speed in km/h.
	 */
	public final PropertyWithEventSynchronized<Double> LastSpeed = new PropertyWithEventSynchronized<Double>("LastSpeed", 30, 0.0); 
	
	LocationManager  locationManager;
	private FusedLocationProviderClient fusedLocationClient;
	private LocationRequest locationRequest;
	private static final int GPS_NOTIFICATION_MIN_INTERVAL_MSEC = 1000;
	private static final int GPS_NOTIFICATION_MIN_DISTANCE_METERS = 1;
	/**
	 * Thresholds: fixes with accuracy above 250 m are dropped. The move needed to count distance
	 * is 10 m when accuracy is under 10 m, 200 m when accuracy is under 0.1, and 50 m otherwise.
	 */
	protected static final int GPS_LOW_ACCURACY_ACTUAL_MIN_DISTANCE_METERS = 50;
	private static final int GPS_HIGH_ACCURACY_METERS = 10;
	private static final int GPS_HIGH_ACCURACY_ACTUAL_MIN_DISTANCE_METERS = 10;
	private static final int GPS_ACCURACY_METERS = 250;
	private static final int GPS_NO_ACCURACY_ACTUAL_MIN_DISTANCE_METERS = 200;
	
	/**
	 * A gap longer than this since the last speed update makes the next reading be taken raw,
	 * without smoothing.
	 */
	private static final int GPS_TIME_DIFF_SECONDS = 60;

	private static final double KILO = 1000.0;
	
	private Date LastSpeedChanged;
	/**
	 * The LastSpeed value from before the latest update, used as the anchor for blending.
	 */
	private Double PrevSpeed;
	
	private GpsStatusListener gpsStatusListener;
	private LocationResponseListener locationResponseListener;
	
	/**
	 * Recounted by the GNSS callback and read through the GpsService getters.
	 */
	int satellitesTotal;
	int satellitesInUse;
	
	boolean IsTracked;
	
	/**
	 * Returns true only when this call created the instance.
	 */
	static boolean internalInitialize(Service service, boolean checkSettings) {
		if (instance != null)
			return false;

		CxLog.d(10, "GpsService: initialize");

		if (checkSettings && !checkSettings(service))
			return false;
		
		instance = new GpsService(service);
		return true;
	}
	
	static boolean checkSettings(Service service) {
				
		LocationManager locationManager;
		try {
			locationManager = (LocationManager)service.getSystemService(Context.LOCATION_SERVICE);
		} catch (Throwable e) {
			e.printStackTrace();
			CxLog.w(e, "Unable to get LOCATION_SERVICE");
			return false;
		}

		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Log.e("TAG","GPS is disabled");

			CxLog.w("GPS is disabled");
			return false;
		}
		
		return true;
	}
	
	public boolean hasGpsProvider() {
		return locationManager != null;
	}

	/**
	 * Both fields are nulled in finally, so a later call finds no provider and does nothing, even
	 * if unregistering threw.
	 */
	protected synchronized void close() {
		if (hasGpsProvider()) {
			CxLog.d(10, "GpsService: close");
			try {
				locationManager.unregisterGnssStatusCallback(gpsStatusListener);
				if(locationResponseListener != null)
					fusedLocationClient.removeLocationUpdates(locationResponseListener);
			} finally {
				locationManager = null;
				fusedLocationClient = null;
			}
		}
	}
	
	GpsServiceInternal(Service service) {
		// Without a LocationManager the constructor stops here. No listeners are registered and
		// fusedLocationClient stays null, so hasGpsProvider is false and restartTracking returns
		// false.
		locationManager = (LocationManager)service.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return;
		
		fusedLocationClient =
				LocationServices.getFusedLocationProviderClient(service);
			locationRequest = LocationRequest.create();
	    	locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Zero intervals ask for fixes as fast as they come. The one-second max wait lets the
			// fused provider batch fixes, so one result can carry several locations.
			locationRequest.setInterval(0);
			locationRequest.setFastestInterval(0);
	        locationRequest.setSmallestDisplacement(0);
			locationRequest.setMaxWaitTime(GPS_NOTIFICATION_MIN_INTERVAL_MSEC);
	        startFusedInternal(service);

		satellitesTotal = 0;
		satellitesInUse = 0;
		
		IsTracked = false;
	}

	private void startFusedInternal(Context context) {
		locationResponseListener = new LocationResponseListener();

		// Location callbacks are delivered on the main looper.
		fusedLocationClient.requestLocationUpdates(locationRequest, locationResponseListener, context.getMainLooper());
		gpsStatusListener = new GpsStatusListener();
		locationManager.registerGnssStatusCallback(gpsStatusListener);
	}

	public static boolean isGpsDeviceEnabled(Activity activity) {
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			return false;
		return locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Asks Play services whether the settings allow a 1 s / 1 m high-accuracy request. Success has
	 * no listener. When the user can fix the settings, the system dialog is started and its result
	 * comes back to the activity with request code 10000.
	 */
	public static void enable(final Activity activity) {
		final SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
		final LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(GPS_NOTIFICATION_MIN_INTERVAL_MSEC);
		locationRequest.setFastestInterval(GPS_NOTIFICATION_MIN_INTERVAL_MSEC);
		locationRequest.setSmallestDisplacement(GPS_NOTIFICATION_MIN_DISTANCE_METERS);
		final LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);
		LocationSettingsRequest locationSettingsRequest = builder.build();

		Task<LocationSettingsResponse> result = settingsClient.checkLocationSettings(locationSettingsRequest);
        result.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {

                // The failure is read as an ApiException to get its status code.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(activity, 10000);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i("___", "PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.e("___", "Location settings are inadequate, and cannot be " +
                                "fixed here. Fix in Settings.");
                        // falls through
                    case CommonStatusCodes.CANCELED:
                        Log.e("___", "Location settings are inadequate, and cannot be " +
                                "fixed here. Fix in Settings.");
                }
            }
        });
	}

	// GnssStatus, as the GpsStatus APIs are refused above API 30.
	class GpsStatusListener extends GnssStatus.Callback {
		
		@Override
		public void onSatelliteStatusChanged(GnssStatus gpsStatus) {
			// Ignores status updates that arrive after close. Both counts are reset and then
			// rebuilt, so satellitesTotal ends equal to getSatelliteCount.
			if (locationManager != null) {
				satellitesInUse = 0;
				satellitesTotal = 0;
				
				for (int i = 0; i < gpsStatus.getSatelliteCount(); i++) {
					++satellitesTotal;
					if (gpsStatus.usedInFix(i))
						++satellitesInUse;
				}
			}
		}
	}
	
	class LocationResponseListener extends LocationCallback {

		private void onLocation(Location location) {
			if (location == null)
				return;

			// Publishing happens before the accuracy filter, so each non-null fix is sent, stamped
			// with the current wall-clock time rather than the fix time.
			if (Endpoint.isReactive()){
				try {
					Log.e("______________","onLocation: " + location);
					long date = System.currentTimeMillis();
					RocketServiceContent.GPS_DATA_PUBLISH_SUBJECT.onNext(new RocketServiceContent.GPSData(location.getLatitude(),  location.getLongitude(), location.getAccuracy(), date));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			float accuracy = location.getAccuracy();
			// A zero accuracy means none was reported, so such fixes are dropped along with those
			// worse than 250 m.
			if (accuracy > GPS_ACCURACY_METERS || accuracy == 0)
				return;
			
			// The first accepted fix only becomes the reference point; no speed or distance is
			// computed from it.
			if (LastLocation.isNull()) {
				LastLocation.set(location);
				return;
			}
			
			// Converts m/s to km/h, e.g. 10 m/s gives 10 * 3600 / 1000 = 36.
			double locSpeedKmh = (double) location.getSpeed() * 3600 / KILO;
			
			// Seconds since the previous speed update
			Double elapsedSeconds = null;

			if (LastSpeedChanged != null) {
				double diff = (InternalClock.now().getTime() - LastSpeedChanged.getTime());
				elapsedSeconds =  diff / 1000;
			}
			
			// On the first reading or after a gap over 60 s, the raw speed is taken and PrevSpeed
			// is synced to it.
			if (elapsedSeconds == null || elapsedSeconds > GPS_TIME_DIFF_SECONDS) {
				LastSpeed.set(locSpeedKmh);
				PrevSpeed = LastSpeed.get();
			} else {
				double deltaSpeed = Math.abs(locSpeedKmh - LastSpeed.get());
				 Double prevSpeed = LastSpeed.get();
				// Readings of 200 km/h or more leave both speeds unchanged, but LastSpeedChanged
				// is still refreshed below. A change larger than 10 km/h per elapsed second is
				// blended: with 2 s elapsed, LastSpeed and PrevSpeed at 20 and a new 60, the delta
				// 40 exceeds 20, so LastSpeed becomes (20 + 60 * 3) / 4 = 50.
				if (locSpeedKmh < 200){
					// Smooth out implausibly sharp speed changes
					if (deltaSpeed > elapsedSeconds * 10)
						LastSpeed.set((PrevSpeed + locSpeedKmh * 3) / 4);
					else
						LastSpeed.set(locSpeedKmh);
					// PrevSpeed becomes the LastSpeed held before this update.
					PrevSpeed = prevSpeed;
				}
			}
			
			LastSpeedChanged = InternalClock.now();
			
			// While not tracking, LastLocation follows every accepted fix. While tracking, it
			// stays fixed until the threshold is crossed, so small steps add up against one anchor
			// instead of being lost.
			if (!IsTracked)
				LastLocation.set(location);
			
			if (IsTracked) {
				float distance = location.distanceTo(LastLocation.get());
				
				float km = distance / 1000.0F;

				boolean highAccuracy = accuracy < GPS_HIGH_ACCURACY_METERS;
				
				boolean noAccuracy = accuracy < 0.1;
				
				// E.g. with accuracy 5 m the threshold is 10 m, so a 12 m move counts; with
				// accuracy 30 m the same move must exceed 50 m.
				boolean increaseDistance = distance > (noAccuracy ? GPS_NO_ACCURACY_ACTUAL_MIN_DISTANCE_METERS 
						: highAccuracy ? GPS_HIGH_ACCURACY_ACTUAL_MIN_DISTANCE_METERS : GPS_LOW_ACCURACY_ACTUAL_MIN_DISTANCE_METERS);
				if (increaseDistance) {
					LastLocation.set(location);
					// E.g. a total of 1.2345 plus 0.0127 km gives 1.2472, then 1247.2 m, truncated
					// to 1247, stored as 1.247.
					TrackedDistance.set(roundToMeters(km + TrackedDistance.get()));
				}
			}
		}

		private double roundToMeters(double val) {
			// The int cast truncates toward zero rather than rounding.
			return ((int)(val * KILO)) / KILO;
		}

		@Override
		public void onLocationResult(LocationResult locationResult) {
			// Batched fixes are handled oldest first, in list order, so each is compared with the
			// one before it.
			for (int i = 0; i < locationResult.getLocations().size(); i++){
				onLocation(locationResult.getLocations().get(i));
			}
		}

		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability){
			if (locationAvailability.isLocationAvailable()) {
				Log.e("TAG","GPS Provider Enabled " + locationAvailability.toString());
				CxLog.w("GPS Provider Enabled " + locationAvailability.toString());
			} else {
				// The flag is not cleared when location becomes available again; only the tracking
				// start methods reset it.
				if (IsTracked){
					GPSDisabledOnTracking = true;
				}
				Log.e("TAG","GPS Provider Disabled " + locationAvailability.toString());
				CxLog.w("GPS Provider Disabled " + locationAvailability.toString());
			}
		}
	}

}
