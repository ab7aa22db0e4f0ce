package am.rocket.driver.gpsservice;

import am.rocket.driver.common.utils.CxLog;

import android.app.Service;
import android.location.Location;
import android.os.Parcel;
import android.util.Log;

import java.io.IOException;

import ru.cylevel.cx.crossplatform.data.binary.BinaryDeserializable;
import ru.cylevel.cx.crossplatform.data.binary.BinarySerializable;
import ru.cylevel.cx.crossplatform.data.binary.DataReaderLevel;
import ru.cylevel.cx.crossplatform.data.binary.DataWriterLevel;
import ru.cylevel.cx.exception.CxInvalidOperationException;

/**
 * Adds a static singleton and serialization on top of GpsServiceInternal. initialize and check
 * create the single instance held in the shared static field, and deinitialize clears it and
 * closes it. The tracking switches flip IsTracked, which the internal location callback reads to
 * decide whether to accumulate distance. write and read persist the tracked distance and the last
 * location in a fixed order, so each must mirror the other.
 */
public class GpsService extends GpsServiceInternal implements BinarySerializable, BinaryDeserializable {

	protected GpsService(Service service) {
		super(service);
	}

	/**
	 * Returns true only when it created the instance; it returns false if one already exists or
	 * the GPS provider is disabled.
	 */
	public static boolean initialize(Service service) {
		return internalInitialize(service, true);
	}	
	
	/**
	 * Probes whether the service can run. It creates an instance only if none exists and tears
	 * down only the instance it created, so an existing instance is reported as true and left
	 * alone.
	 */
	public static boolean check(Service service) {
		if (!checkSettings(service))
			return false;
		
		boolean needDeinit = false;
		try {
			needDeinit = internalInitialize(service, false);
			return hasInstance();
		} catch (Throwable err) {
			Log.e("TAG", "Unable to initialize GpsService", err);
			CxLog.w(err, "Unable to initialize GpsService");
			return false;
		} finally {
			if (needDeinit)
				deinitialize();
		}
	}
	
	public static void deinitialize() {
		CxLog.d(10, "GpsService: deinitialize");
		// The static field is cleared before close runs, so getInstance callers stop seeing an
		// instance that is being shut down.
		GpsService instCopy = instance;
		instance = null;
		if (instCopy != null)
			instCopy.close();
	}
	
	public static boolean IsGPSDisabledOnTracking(){
		return GPSDisabledOnTracking;
	}

	public static GpsService getInstance() {
		// Throws when no instance exists; tryGetInstance returns null instead.
		if (instance == null)
			throw new CxInvalidOperationException("??????? ???????? ?? ?????????????????? GpsService");
		
		return instance;
	}

	public static GpsService tryGetInstance() {
		return instance;
	}
	
	public static boolean hasInstance() {
		return instance != null;
	}

	public String getSatellitesInfo() {
		return satellitesTotal + " / " + satellitesInUse;
	}

	/**
	 * Clears the disabled-on-tracking flag only when tracking was off. It returns false once close
	 * has dropped the location manager. Unlike startTracking, it resets the distance to zero.
	 */
	public boolean restartTracking() {
		if (!IsTracked){
			GPSDisabledOnTracking = false;
		}

		if (locationManager == null)
			return false;
		
		CxLog.d(10, "GpsService: restartTracking");
		TrackedDistance.set(0.0);
		IsTracked = true;
		return true;
	}
	
	/**
	 * Keeps the distance already accumulated, so tracking resumes from the previous total.
	 */
	public void startTracking() {
		GPSDisabledOnTracking = false;

		CxLog.d(10, "GpsService: startTracking(TrackedDistance: {0})", TrackedDistance.get());
		IsTracked = true;
	}
	
	public void stopTracking() {
		CxLog.d(10, "GpsService: stopTracking");
		IsTracked = false;
	}

	public int getSatellitesInUse() {
		return satellitesInUse;
	}

	public int getSatellitesTotal() {
		return satellitesTotal;
	}

	/**
	 * The layout is a nullable double for the distance, then either the size-prefixed Parcel bytes
	 * of the location or a null flag.
	 */
	@Override
	public boolean write(DataWriterLevel dw) throws IOException {		
		dw.putNDouble(TrackedDistance.get());
		
		Location loc = LastLocation.get();
		if(loc != null) {
			Parcel p = Parcel.obtain();
	        loc.writeToParcel(p, 0);
	        
	        dw.putWithSize(p.marshall());
	        p.recycle();
		} else
			dw.putFlagNull();
		
		return true;
	}

	@Override
	public boolean read(DataReaderLevel dr) throws IOException {
		// Fields must be read in the same order that write puts them.
		CxLog.w("Reading GpsService data");
		TrackedDistance.set(dr.readNDouble());
		
		byte[] bytes = dr.readByteArray();
		// When no bytes come back, LastLocation keeps its current value.
		if (bytes != null) {
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(bytes, 0, bytes.length);
		    // Rewinds after unmarshall so createFromParcel reads from the first byte.
		    parcel.setDataPosition(0);
		    
		    LastLocation.set(Location.CREATOR.createFromParcel(parcel));
			parcel.recycle();
		}
		
		return true;
	}
}
