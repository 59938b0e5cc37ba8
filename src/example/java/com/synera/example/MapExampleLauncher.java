/*
 * A single JUnit test under Robolectric. It starts the MapServices process as the HTTP proxy,
 * builds and shows MapExampleActivity, and then scripts a session through Device: frames, a drag,
 * taps, a pinch, taps on the pin and the line, a simulated GPS fix, a tag, cache calls and a
 * recreation, printing map state after each. The map is reached through app.mapView.renderer.map.
 * After recreate, app and the map have to be fetched again, because the activity and its view are
 * new objects. Each step draws frames or idles the main looper so that work posted by the map runs
 * before the results are printed.
 */
package com.synera.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.synera.api.Layer;
import com.synera.api.Line;
import com.synera.api.Map;
import com.synera.api.MapGLSurfaceView;
import com.synera.api.Pin;
import com.synera.api.type.MapLocation;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the example app under Robolectric, the host here, playing the device's part as a person
 * would use the app: the GL thread's frames, a finger on the map, a location fix and a rotation.
 * Run it with: mvn -B -q test -Dtest=MapExampleLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class MapExampleLauncher {

	/**
	 * Reassigned after recreate; the helper methods read it to reach the current view.
	 */
	private MapExampleActivity app;

	@Test
	public void run() throws Exception {
		System.out.println("Stand-in for the map's services on port " + Device.startStandIn());
		// Marks external storage as mounted so that the app's external files directory, used below
		// for the tile cache, is available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() takes the activity through create, start, post-create and resume, and makes it
		// visible.
		ActivityController<MapExampleActivity> controller = Robolectric.buildActivity(MapExampleActivity.class).setup();
		app = controller.get();
		// Runs whatever was posted to the main looper during setup before the surface is created.
		shadowOf(Looper.getMainLooper()).idle();
		// Needs the view's laid-out size, and must happen before any frame is drawn.
		Device.createSurface(app.mapView);
		Map map = app.mapView.renderer.map;
		map.setDrawScaleBar(true);
		frames(2000);
		status("The map is shown");
		System.out.println("layers: " + names(map.getAllLayer()));
		// Counts files under <cache>/<zoom>/example, the zoom/layerName/x_y layout that
		// Layer.getTileAt writes. Only the current zoom level is counted.
		File cache = new File(app.getExternalFilesDir("map_cache"), "longdomap_cache");
		System.out.println("tiles fetched from the stand-in for layer 'example': "
				+ Device.requests.stream().filter(r -> r.contains("tiles.example.test")).count()
				+ ", tiles in its disk cache: " + count(new File(cache, map.getZoom() + "/example")));
		// Prints only WARN and above from the "api key" tag, the tag Layer logs under when a key
		// check is refused.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("api key"))
			if (log.type >= Log.WARN)
				System.out.println("log: " + log.msg);
		System.out.println("base layer tile requests: "
				+ Device.requests.stream().filter(r -> r.contains("img.php")).count());

		// The centre of the view in pixels; every gesture below is placed from it.
		float x = app.mapView.getWidth() / 2f, y = app.mapView.getHeight() / 2f;
		System.out.println("\nA finger drags the map 100 px to the right");
		// From x - 50 to x + 50, which is a 100 px drag to the right in ten 10 px steps.
		Device.drag(app.mapView, x - 50, y, x + 50, y);
		status("After the drag");
		System.out.println("\nA tap, a long press and a double tap at the centre");
		Device.tap(app.mapView, x, y);
		Device.longPress(app.mapView, x, y);
		Device.doubleTap(app.mapView, x, y);
		// Real time passes here, but Thread.sleep does not advance the paused main looper;
		// frames() does the idling.
		Thread.sleep(600);
		frames(300);
		status("After the double tap");
		System.out.println("\nTwo fingers pinch out");
		// The fingers start 80 px apart and end 300 px apart, centred on the view.
		Device.pinch(app.mapView, x, y, 80, 300);
		frames(300);
		status("After the pinch");

		System.out.println("\nA tap on the pin from a URL: its popup toggles when the listener leaves the tap");
		// Zooms in and centres on the pin so that taps at the view's centre land on it.
		map.setZoom(11);
		map.setLocation(app.urlPin.getLocation());
		frames(1000);
		Device.tap(app.mapView, x, y);
		frames(200);
		// Prints the negation of the popup's requireReload flag as "shown", once after each of the
		// two taps.
		System.out.println("popup shown: " + !app.urlPin.getPopup().requireReload);
		Device.tap(app.mapView, x, y);
		frames(200);
		System.out.println("popup shown: " + !app.urlPin.getPopup().requireReload);

		System.out.println("\nA tap on the line");
		// Centres on the line's middle vertex, so a tap at the view's centre falls on the line.
		map.setLocation(app.line.getLocations()[1]);
		frames(100);
		Device.tap(app.mapView, x, y);

		System.out.println("\nThe app asks for the user's location; the device gives a GPS fix");
		// Printed before the fix is simulated, so it shows the value from before any location was
		// reported.
		System.out.println("getCurrentLocation: " + map.getCurrentLocation());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(100.5018);
		fix.setLatitude(13.7563);
		// Robolectric's shadow LocationManager delivers the fix; idle() then runs whatever it
		// posted to the main looper.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("\nThe app adds the tag 'cafe'");
		map.setZoom(10);
		map.setLocation(MapExampleActivity.BANGKOK);
		map.addTag("cafe");
		// Two seconds of frames before listing. Pins whose tag begins with "bkk" are printed as
		// the results of the tag.
		frames(2000);
		for (Pin pin : map.getAllPin())
			if (pin.getTag().startsWith("bkk"))
				System.out.println("tag pin " + pin.getTag() + " '" + pin.getPopup().getTitle() + "' at "
						+ pin.getLocation());
		map.removeTag("cafe");
		frames(100);

		System.out.println("\nCache: size, then cleared");
		map.getCacheSize();
		// The 300 ms real-time pause separates the size check from the clear.
		Thread.sleep(300);
		map.clearCache(false);

		System.out.println("\nThe device rotates: the activity is made anew and its map restored");
		print("before", map);
		// Recreating destroys the activity with saved state and builds a new one, so onCreate sees
		// a non-null bundle and setUpMap is skipped.
		controller.recreate();
		app = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// The new view needs its own surface calls before any frames are drawn.
		Device.createSurface(app.mapView);
		frames(300);
		print("after", app.mapView.renderer.map);
		// Stopped only here; if an earlier step throws, the process is left to the shutdown hook.
		Device.stopStandIn();
	}

	private void frames(long millis) throws InterruptedException {
		Device.drawFrames(app.mapView, millis);
	}

	/**
	 * Prints statusCalls and sets it to zero, so each count covers only the steps since the
	 * previous status().
	 */
	private void status(String what) {
		Map map = app.mapView.renderer.map;
		System.out.println(what + ": location " + map.getLocation() + ", zoom " + map.getZoom() + ", scale "
				+ map.getScale() + " (" + app.statusCalls + " status updates)");
		app.statusCalls = 0;
	}

	private static void print(String when, Map map) {
		System.out.println(when + ": location " + map.getLocation() + ", zoom " + map.getZoom() + ", scale "
				+ map.getScale());
		System.out.println(when + ": layers " + names(map.getAllLayer()));
		for (Line line : map.getAllLines())
			System.out.println(when + ": line " + line.getTag() + " " + Arrays.toString(line.getLocations()));
		for (Pin pin : map.getAllPin())
			System.out.println(when + ": pin " + pin.getTag() + " at " + pin.getLocation());
	}

	/**
	 * Builds a comma-separated list of layer names, marking each layer whose doCheckApiKey is set;
	 * layers a and b with the check on give "a (key checked), b (key checked)".
	 */
	private static String names(Layer[] layers) {
		StringBuilder sb = new StringBuilder();
		for (Layer layer : layers)
			sb.append(sb.length() == 0 ? "" : ", ").append(layer.layerName)
					.append(layer.doCheckApiKey ? " (key checked)" : "");
		return sb.toString();
	}

	/**
	 * Returns zero when the directory is missing or cannot be listed, since list() returns null in
	 * both cases.
	 */
	private static int count(File dir) {
		String[] files = dir.list();
		return files == null ? 0 : files.length;
	}

}
