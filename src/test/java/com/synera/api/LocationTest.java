/*
 * Tests the Map's location requests through Robolectric's ShadowLocationManager: a GPS location is
 * simulated, the main looper is idled so the listener registered on it runs, and the fixture's
 * recorded onGetCurrentLocation calls are counted. It covers a single request stopping after one
 * location, updating mode running until normal mode, a drag cancelling a waiting single request,
 * and refusal when no provider is enabled.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.synera.api.type.MapLocation;
import com.synera.example.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	private MapFixture f;
	private ShadowLocationManager lm;

	@Before
	public void setUp() {
		f = new MapFixture();
		lm = shadowOf((LocationManager) f.activity.getSystemService(Context.LOCATION_SERVICE));
	}

	/** Simulates a GPS fix, runs the main looper, and returns how many fixes the listener has had. */
	private long fix(double lon, double lat) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(lon);
		location.setLatitude(lat);
		location.setTime(System.currentTimeMillis());
		lm.simulateLocation(location);
		// Updates are delivered on the main looper, so nothing reaches the map until it runs.
		shadowOf(Looper.getMainLooper()).idle();
		// The proxy appends under the same lock, so the count sees a whole list.
		synchronized (f.calls) {
			return f.calls.stream().filter(c -> c[0].equals("onGetCurrentLocation")).count();
		}
	}

	@Test
	public void singleRequestDeliversOneFixThenStops() {
		assertTrue(f.map.getCurrentLocation());
		assertEquals(1, fix(100.5, 13.75));
		Object[] call = f.last("onGetCurrentLocation");
		assertEquals(100.5, ((MapLocation) call[1]).lon, 1e-9);
		assertEquals(13.75, ((MapLocation) call[1]).lat, 1e-9);
		assertEquals(LocationManager.GPS_PROVIDER, ((Location) call[2]).getProvider());
		assertEquals(100.5, ((Location) call[2]).getLongitude(), 1e-9);
		assertEquals(13.75, ((Location) call[2]).getLatitude(), 1e-9);
		// The single request unregistered after the first location, so the count stays 1.
		assertEquals(1, fix(100.6, 13.8));
	}

	@Test
	public void updatingModeDeliversEachFixUntilNormalMode() {
		f.map.setMode(Map.MODE_UPDATING_LOCATION);
		assertEquals(1, fix(100.5, 13.75));
		assertEquals(2, fix(100.6, 13.8));
		assertEquals(100.6, ((MapLocation) f.last("onGetCurrentLocation")[1]).lon, 1e-9);
		f.map.setMode(Map.MODE_NORMAL);
		// Normal mode ended the updates, so the count stays 2.
		assertEquals(2, fix(100.7, 13.85));
	}

	@Test
	public void userDragCancelsAWaitingSingleRequest() {
		assertTrue(f.map.getCurrentLocation());
		Device.drag(f.view, 100, 200, 200, 200);
		// The drag cancelled the request before any location came, so none reaches the listener.
		assertEquals(0, fix(100.5, 13.75));
	}

	@Test
	public void noEnabledProviderRefusesTheRequest() {
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// With both providers disabled, nothing is registered and the request returns false.
		assertFalse(f.map.getCurrentLocation());
	}

}
