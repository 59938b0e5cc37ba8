/*
 * An activity whose only view is an anonymous MapGLSurfaceView subclass. When the map reports
 * ready on a fresh start, it adds a tile layer, centres on BANGKOK, and pushes a pin with an icon
 * from a URL, a pin with an icon from a resource, and a three-point line. A start with saved state
 * adds none of these. The activity itself listens for map, pin and line events: it prints most of
 * them and counts the frequent status calls in statusCalls, which the launcher reads and resets.
 * mapView, urlPin and line are package-visible so that the launcher can reach the view, tap the
 * pin and centre on the line.
 */
package com.synera.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;

import com.synera.api.ILineListener;
import com.synera.api.IMapListener;
import com.synera.api.IPinListener;
import com.synera.api.Layer;
import com.synera.api.Line;
import com.synera.api.Map;
import com.synera.api.MapGLSurfaceView;
import com.synera.api.Pin;
import com.synera.api.Popup;
import com.synera.api.type.MapLocation;

import java.io.IOException;

/**
 * The example app: a map with a tile layer of its own, two pins, a line and a tag, printing what
 * the map tells it.
 */
public class MapExampleActivity extends Activity implements IMapListener, IPinListener, ILineListener {

	/**
	 * Given as (lon, lat), the same order in which Line.getBound builds its MapLocations.
	 */
	static final MapLocation BANGKOK = new MapLocation(100.5, 13.75);

	MapGLSurfaceView mapView;
	Pin urlPin;
	Line line;
	/** How many frequent status calls (onMapStatusUpdated, onScale) arrived since the last look. */
	int statusCalls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Captured as a final local so that the anonymous view can read it when onMapReady fires
		// later.
		final boolean restoring = savedInstanceState != null;
		mapView = new MapGLSurfaceView(this) {
			@Override
			public void onMapReady(Map map) {
				super.onMapReady(map);
				if (!restoring)
					setUpMap(map);
			}
		};
		// Android saves and restores view state only for views with an id, so the id matters when
		// the launcher recreates the activity.
		mapView.setId(1);
		mapView.setListener(this);
		setContentView(mapView);
	}

	private void setUpMap(Map map) {
		// Type 0, weight 0, levels 1 to 20. doCheckApiKey keeps its default of true, so these
		// tiles load only if the key check passes.
		map.addLayer(new Layer(this, "example", 0, 0, "http://tiles.example.test/tile", 1, 20));
		map.setLocation(BANGKOK);

		// The anonymous subclass only logs the size of the decoded icon; the loading itself stays
		// in Pin.getPinBitmap.
		urlPin = new Pin(new MapLocation(100.52, 13.76), "http://icons.example.test/pin.png") {
			@Override
			public Bitmap getPinBitmap() throws IOException {
				Bitmap icon = super.getPinBitmap();
				System.out.println("pin icon loaded from its URL: " + icon.getWidth() + "x" + icon.getHeight() + " px");
				return icon;
			}
		};
		urlPin.setTag("url pin");
		// Only urlPin gets this activity as its pin listener; resourcePin has none.
		urlPin.setListener(this);
		Popup popup = new Popup(getResources(), "A pin from a URL");
		popup.setText("Its icon comes from the stand-in");
		urlPin.setPopup(popup);
		map.pushPin(urlPin);

		Pin resourcePin = new Pin(new MapLocation(100.48, 13.74), this, android.R.drawable.star_big_on,
				new PointF(0, 0)) {
			@Override
			public Bitmap getPinBitmap() throws IOException {
				Bitmap icon = super.getPinBitmap();
				System.out.println("pin icon loaded from a resource: " + icon.getWidth() + "x" + icon.getHeight() + " px");
				return icon;
			}
		};
		resourcePin.setTag("resource pin");
		map.pushPin(resourcePin);

		// Three points, so the Line constructor builds two segments, which makes four vertices and
		// twelve floats.
		line = new Line(new MapLocation[] { new MapLocation(100.45, 13.70), new MapLocation(100.47, 13.80),
				new MapLocation(100.55, 13.82) });
		line.setTag("road");
		line.setListener(this);
		map.addLine(line);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GLSurfaceView is resumed after the activity and paused before it, since the view has
		// to be told of its host's lifecycle.
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onRenderModeChanged(int renderMode) {
	}

	@Override
	public void onMapStatusUpdated(MapLocation location, int zoomLevel, float scale) {
		// Counted rather than printed because these calls come often; the launcher's status()
		// prints the count and sets it back to zero.
		statusCalls++;
	}

	@Override
	public void preZoom(int zoomLevel) {
		System.out.println("  listener: preZoom " + zoomLevel);
	}

	@Override
	public void postZoom(int zoomLevel) {
		System.out.println("  listener: postZoom " + zoomLevel);
	}

	@Override
	public void onScale(float scale) {
		// Shares the same counter as onMapStatusUpdated.
		statusCalls++;
	}

	@Override
	public void onClick(MapLocation location, short type) {
		System.out.println("  listener: onClick " + location + " type " + type);
	}

	@Override
	public void onLongClick(Bundle data) {
		// Reads the long-press bundle through the key constants that Map defines.
		System.out.println("  listener: onLongClick lat " + data.getDouble(Map.LONGCLICK_BUNDLE_LAT) + " lon "
				+ data.getDouble(Map.LONGCLICK_BUNDLE_LON) + " zoom " + data.getInt(Map.LONGCLICK_BUNDLE_ZOOMLEVEL)
				+ " tile " + data.getLong(Map.LONGCLICK_BUNDLE_TILENUMBER));
	}

	@Override
	public void onDoubleClick(MapLocation location, short type) {
		System.out.println("  listener: onDoubleClick " + location + " type " + type);
	}

	@Override
	public void onGetCurrentLocation(MapLocation location, Location rawLocation) {
		System.out.println("  listener: onGetCurrentLocation " + location + " from " + rawLocation.getProvider());
	}

	@Override
	public void onFinishClearCache(long duration) {
		System.out.println("  listener: onFinishClearCache in " + duration + " ms");
	}

	@Override
	public void onFihishCheckCacheSize(long size) {
		System.out.println("  listener: onFihishCheckCacheSize " + size + " bytes");
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public boolean onPinClick(Pin pin, Pin[] otherPins) {
		System.out.println("  pin listener: onPinClick " + pin.getTag() + " with " + otherPins.length + " other pins");
		// All three pin callbacks return false, while the line callbacks below return true.
		return false;
	}

	@Override
	public boolean onPinDoubleClick(Pin pin, Pin[] otherPins) {
		System.out.println("  pin listener: onPinDoubleClick " + pin.getTag());
		return false;
	}

	@Override
	public boolean onLongClickPin(Pin pin, Pin[] otherPins) {
		System.out.println("  pin listener: onLongClickPin " + pin.getTag());
		return false;
	}

	@Override
	public boolean onLineClick(Line line, Line[] otherLines) {
		System.out.println("  line listener: onLineClick " + line.getTag());
		return true;
	}

	@Override
	public boolean onLineLongClick(Line line, Line[] otherLines) {
		System.out.println("  line listener: onLineLongClick " + line.getTag());
		return true;
	}

	@Override
	public boolean onLineDoubleClick(Line line, Line[] otherLines) {
		System.out.println("  line listener: onLineDoubleClick " + line.getTag());
		return true;
	}

}
