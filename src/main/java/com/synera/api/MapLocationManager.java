/*
 * Gets the user's location from the Android LocationManager. A request first cancels any earlier
 * one, then registers this listener with every enabled GPS and network provider on the main
 * looper, and records whether it is a single or a continuous request. Each location arrives in
 * onLocationChanged, which drops it when idle, ends a single request after the first one, and
 * passes the coordinates and the raw Location to the Map. The status field is written only inside
 * this object's lock.
 */
package com.synera.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;

/**
 * Asks the device's location providers for the user's location and hands each fix to the map.
 */
public class MapLocationManager implements LocationListener {

	private static final int STATUS_IDLE = 0;

	static final int STATUS_SINGLE = 1;

	private static final int STATUS_UPDATING = 2;

	/**
	 * Both providers may be registered at once, so locations from each of them arrive.
	 */
	private static final String[] PROVIDERS = new String[] { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private LocationManager locationManager;

	private Map map;

	private int status = STATUS_IDLE;

	public MapLocationManager(Context context, Map map) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.map = map;
	}

	/**
	 * @return false when no provider is enabled or the app may not ask for the location.
	 */
	public boolean getSingleCurrentLocation() {
		return request(STATUS_SINGLE);
	}

	public boolean getUpdateLocation() {
		return request(STATUS_UPDATING);
	}

	public synchronized void cancelGetCurrentLocation() {
		locationManager.removeUpdates(this);
		status = STATUS_IDLE;
	}

	/**
	 * @return 1 while a single request waits, 2 while updating, 0 when idle.
	 */
	public int getStatus() {
		return status;
	}

	private synchronized boolean request(int newStatus) {
		// Removes any earlier registration so a new request never keeps the old mode; the status
		// is idle until a provider accepts.
		cancelGetCurrentLocation();
		boolean asked = false;
		for (String provider : PROVIDERS) {
			if (!locationManager.isProviderEnabled(provider))
				continue;
			try {
				// A minimum time and distance of 0 ask for every update, and callbacks run on the
				// main looper whatever thread made the request.
				locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
				asked = true;
			} catch (SecurityException e) {
				LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(),
						"No permission to get location from " + provider + ": " + e.getMessage());
			}
		}
		// With no provider enabled or every one refused, the status stays idle and false is
		// returned.
		if (asked)
			status = newStatus;
		return asked;
	}

	@Override
	public void onLocationChanged(Location location) {
		synchronized (this) {
			if (status == STATUS_IDLE)
				return;
			// A single request unregisters before passing the location on, so a second update
			// already queued finds the status idle and is dropped.
			if (status == STATUS_SINGLE)
				cancelGetCurrentLocation();
		}
		// MapLocation takes longitude first, the reverse of the usual lat, lon order.
		map.setCurrentLocationValue(new MapLocation(location.getLongitude(), location.getLatitude()),
				location);
	}

}
