/*
 * Robolectric tests of the map view through MapFixture: the renderer creating and sizing the Map,
 * zoom limits and listener calls, a drag panning by the finger's distance, tap, long press and
 * double tap events, an interrupted zoom animation, pausing before a surface exists, the Mercator
 * helpers, the scale bar label, and a background bitmap uploaded as a texture.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.synera.api.type.MapLocation;
import com.synera.example.Device;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	private MapFixture f;

	@Before
	public void setUp() {
		f = new MapFixture();
	}

	@Test
	public void rendererCreatesSizesAndDrawsTheMap() throws Exception {
		assertNotNull(f.map);
		assertSame(f.map, f.readyMap);
		// onSurfaceChanged passed the view's size to the Map.
		assertEquals(f.view.getWidth(), f.map.getMapWidth());
		assertEquals(f.view.getHeight(), f.map.getMapHeight());
		f.frames(100);
	}

	@Test
	public void locationAndZoomStayWithinTheLimits() {
		f.map.setLocation(new MapLocation(100.5, 13.75));
		assertEquals(100.5, f.map.getLocation().lon, 1e-5);
		assertEquals(13.75, f.map.getLocation().lat, 1e-5);

		// setMaxZoom returns the maximum it applied.
		assertEquals(12, f.map.setMaxZoom(12));
		assertTrue(f.map.setZoom(11));
		assertTrue(f.map.zoomIn());
		assertEquals(12, f.map.getZoom());
		assertFalse(f.map.canZoomIn());
		assertFalse(f.map.zoomIn());
		// preZoom gets the zoom before the change and postZoom the one after; index 2 of
		// onMapStatusUpdated is its second argument.
		assertEquals(11, f.last("preZoom")[1]);
		assertEquals(12, f.last("postZoom")[1]);
		assertEquals(12, f.last("onMapStatusUpdated")[2]);
		// At zoom 12 the scale is exactly 1/256.
		assertEquals(1f / (1 << 8), f.map.getScale(), 1e-9);

		assertTrue(f.map.zoomOut());
		assertEquals(11, f.map.getZoom());
		f.map.setZoom(3);
		f.map.setMinZoomIn(5);
		// Raising the minimum above the current zoom 3 lifts the zoom to 5.
		assertEquals(5, f.map.getZoom());
		assertFalse(f.map.setZoom(Map.MAX_ZOOM_LEVEL + 1));
	}

	@Test
	public void oneFingerDragPansTheMapByTheDrag() {
		f.map.setLocation(new MapLocation(100.5, 13.75));
		MapLocation before = f.map.getLocation();
		// A 100 px drag to the right moves the centre west by 100 × 360 / 2^18 ≈ 0.137 degrees.
		Device.drag(f.view, 100, 200, 200, 200);
		MapLocation after = f.map.getLocation();
		// at zoom 10 a degree of longitude is 2^10 * 256 / 360 px: the map follows the finger
		assertEquals(before.lon - 100 * 360.0 / (1 << 18), after.lon, 1e-3);
		// A horizontal drag leaves latitude unchanged.
		assertEquals(before.lat, after.lat, 1e-6);
		assertNotNull(f.last("onMapStatusUpdated"));
	}

	@Test
	public void tapsReachTheListenerAndDoubleTapZoomsIn() throws Exception {
		f.map.setLocation(new MapLocation(100.5, 13.75));
		float x = f.view.getWidth() / 2f, y = f.view.getHeight() / 2f;

		Device.tap(f.view, x, y);
		Object[] click = f.last("onClick");
		// A tap at the view centre maps to the centre location.
		assertEquals(100.5, ((MapLocation) click[1]).lon, 1e-3);
		assertEquals(13.75, ((MapLocation) click[1]).lat, 1e-3);
		assertEquals(Map.CLICK_ON_MAP, click[2]);

		// 100 px below the centre gives a smaller latitude, since screen y grows downward.
		Device.longPress(f.view, x, y + 100);
		Bundle data = (Bundle) f.last("onLongClick")[1];
		assertEquals(100.5, data.getDouble(Map.LONGCLICK_BUNDLE_LON), 1e-3);
		assertTrue(data.getDouble(Map.LONGCLICK_BUNDLE_LAT) < 13.75);
		assertEquals(10, data.getInt(Map.LONGCLICK_BUNDLE_ZOOMLEVEL));
		// The tile number in the bundle equals one computed from the bundle's own lon and lat at
		// zoom 10.
		assertEquals(Map.locationToTileNumber(new MapLocation(data.getDouble(Map.LONGCLICK_BUNDLE_LON),
				data.getDouble(Map.LONGCLICK_BUNDLE_LAT)), 10), data.getLong(Map.LONGCLICK_BUNDLE_TILENUMBER));

		Device.doubleTap(f.view, x, y);
		assertEquals(Map.DOUBLE_CLICK_ON_MAP, f.last("onDoubleClick")[2]);
		// The double-tap zoom is animated, so the test waits for zoom 11.
		MapFixture.await(() -> f.map.getZoom() == 11);
		assertEquals(11, f.map.getZoom());
	}

	@Test
	public void anInterruptedAnimatedZoomLetsTheNextOneStart() throws Exception {
		float scale = f.map.getScale();
		assertTrue(f.map.zoomIn(true));
		MapFixture.await(() -> f.map.getScale() != scale);
		// The lambda stores each attempt, so started shows whether an animated zoomIn began within
		// the wait.
		f.map.setZoom(12); // interrupts the animation
		boolean[] started = { false };
		MapFixture.await(() -> started[0] = f.map.zoomIn(true));
		assertTrue(started[0]);
	}

	@Test
	public void aViewPausedBeforeItsSurfaceExistsPauses() {
		// Must not throw though the view never got a surface.
		new MapGLSurfaceView(f.activity).onPause();
	}

	@Test
	public void mercatorHelpersRoundTrip() {
		// The equator lies halfway down (y 0.5) and longitude -180 at the left edge (x 0).
		assertEquals(0.5, Map.latToLocationY(0), 1e-12);
		assertEquals(0.0, Map.lonToLocationX(-180), 1e-12);
		assertEquals(13.75, Map.locationYToLat(Map.latToLocationY(13.75)), 1e-9);
		assertEquals(100.5, Map.locationXToLon(Map.lonToLocationX(100.5)), 1e-9);
		// Bangkok at zoom 10: row 472, column 797
		assertEquals(472 * 1024 + 797, Map.locationToTileNumber(new MapLocation(100.5, 13.75), 10));
		MapLocation bangkok = new MapLocation(100.5, 13.75);
		f.map.setLocation(bangkok);
		// The map's pan equals the location's translate within one unit.
		assertEquals(f.map.getPanX(), Map.mapLocationToTranslate(bangkok).x, 1f);
		assertEquals(f.map.getPanY(), Map.mapLocationToTranslate(bangkok).y, 1f);
		assertEquals("0.0.7", Map.getVersion());
	}

	@Test
	public void scaleBarLabelFollowsAZoomSetByCall() throws Exception {
		f.map.setLocation(new MapLocation(100.5, 13.75));
		f.map.setDrawScaleBar(true);
		f.frames(50);
		// A zoom set by a call must change the label after the next frames, here to 5 km.
		f.map.setZoom(12);
		f.frames(50);
		assertEquals("5 km", scaleLabel());
		// half the pixels a metre at twice the metres: a bar of the same width with another label
		f.map.setZoom(11);
		f.frames(50);
		assertEquals("10 km", scaleLabel());
	}

	private String scaleLabel() throws Exception {
		// The label field is private, so it is read reflectively.
		Field label = Map.class.getDeclaredField("currentScaleLabel");
		label.setAccessible(true);
		return (String) label.get(f.map);
	}

	@Test
	public void mapBackgroundIsUploadedAsATexture() throws Exception {
		Bitmap background = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		f.map.setMapBackground(background);
		// One pass of frames uploads the bitmap, which is then recycled and dropped from the Map.
		f.frames(0);
		assertTrue(background.isRecycled());
		assertNull(f.map.getMapBackground());
	}

}
