package ru.cylevel.cx.crossplatform.taxi.taximeter;

import java.util.Enumeration;
import java.util.Hashtable;

import ru.cylevel.cx.utils.PropertyWithEventSynchronized;

/**
 * The zones of the session (from the after-logon data) and the zone the car is in. Taximeters
 * listen to CurrentZoneID while a trip runs.
 */
public class ZonesManager {

	private static ZonesManager _instance;

	public final PropertyWithEventSynchronized<Long> CurrentZoneID = new PropertyWithEventSynchronized<Long>();

	// ZoneInfo по ID зоны (Long)
	private Hashtable _zones = new Hashtable();

	private ZonesManager() {
	}

	public static synchronized ZonesManager getInstance() {
		if (_instance == null) {
			_instance = new ZonesManager();
		}
		return _instance;
	}

	public synchronized void setNewZoneInfo(Hashtable zones) {
		_zones = zones == null ? new Hashtable() : zones;
	}

	public Long getCurrentZoneID() {
		return CurrentZoneID.get();
	}

	/**
	 * Sets the current zone to the zone that contains the position, or to null when none does.
	 */
	public void setCurrentPosition(double lat, double lon) {
		Long found = null;
		synchronized (this) {
			for (Enumeration e = _zones.elements(); e.hasMoreElements();) {
				ZoneInfo zone = (ZoneInfo) e.nextElement();
				if (zone.contains(lat, lon)) {
					found = Long.valueOf(zone.ID);
					break;
				}
			}
		}
		CurrentZoneID.set(found);
	}
}
