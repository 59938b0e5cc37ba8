/*
 * Robolectric tests of lines on a MapFixture: a tap and a long press reaching the line's own
 * listener and not the map listener, lookup by tag pattern and removal, lines added and removed on
 * another thread while frames draw, and bound fitting a line's box to the view. The line helper
 * takes flat lon, lat pairs.
 */
package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.synera.api.type.MapLocation;
import com.synera.example.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineTest {

	private MapFixture f;

	@Before
	public void setUp() {
		f = new MapFixture();
	}

	private static Line line(String tag, double... lonLat) {
		// Integer division drops an odd trailing value: five numbers give two locations.
		MapLocation[] locations = new MapLocation[lonLat.length / 2];
		for (int i = 0; i < locations.length; i++)
			locations[i] = new MapLocation(lonLat[i * 2], lonLat[i * 2 + 1]);
		Line line = new Line(locations);
		line.setTag(tag);
		return line;
	}

	@Test
	public void tapAndLongPressOnALinePointReachItsListener() throws Exception {
		Line road = line("road-1", 100.50, 13.75, 100.52, 13.76, 100.55, 13.74);
		Line framed = line("river", 100.40, 13.70, 100.45, 13.72);
		// A second, framed line away from the tap point, which must not be reported as another
		// hit.
		framed.setDrawBound(true);
		final List<Object[]> calls = new ArrayList<Object[]>();
		road.setListener(new ILineListener() {
			public boolean onLineClick(Line best, Line[] others) {
				calls.add(new Object[] { "click", best, others });
				// Returns true; the map listener's onClick then stays unrecorded, as the asserts
				// check.
				return true;
			}

			public boolean onLineLongClick(Line best, Line[] others) {
				calls.add(new Object[] { "longClick", best, others });
				return true;
			}

			public boolean onLineDoubleClick(Line best, Line[] others) {
				return true;
			}
		});
		f.map.addLine(road);
		f.map.addLine(framed);
		// Centring on the road's middle point puts that point under the view centre, where the tap
		// lands.
		f.map.setLocation(road.getLocations()[1]);
		f.frames(100);
		float x = f.view.getWidth() / 2f, y = f.view.getHeight() / 2f;

		Device.tap(f.view, x, y);
		assertEquals(1, calls.size());
		assertEquals("click", calls.get(0)[0]);
		assertSame(road, calls.get(0)[1]);
		// No other line lies under the tap, so the others array is empty.
		assertEquals(0, ((Line[]) calls.get(0)[2]).length);
		assertNull(f.last("onClick"));

		Device.longPress(f.view, x, y);
		assertEquals(2, calls.size());
		assertEquals("longClick", calls.get(1)[0]);
		assertSame(road, calls.get(1)[1]);
		assertNull(f.last("onLongClick"));
	}

	@Test
	public void linesAreFoundByTagAndRemoved() {
		Line road = line("road-1", 100.50, 13.75, 100.52, 13.76);
		Line river = line("river", 100.40, 13.70, 100.45, 13.72);
		f.map.addLine(road);
		f.map.addLine(river);
		// The tag is matched as a regular expression: "road.*" matches "road-1" only.
		assertArrayEquals(new Line[] { road }, f.map.getLinesByTag("road.*"));
		assertEquals(0, f.map.getLinesByTag("rail.*").length);

		assertTrue(f.map.removeLine(road));
		assertArrayEquals(new Line[] { river }, f.map.getAllLines());
		f.map.clearLine();
		assertEquals(0, f.map.getAllLines().length);
	}

	@Test
	public void linesChangeOnAnotherThreadWhileFramesDraw() throws Exception {
		f.map.setLocation(new MapLocation(100.5, 13.75));
		// Twenty lines whose first latitude steps from 13.75 to 13.94 by 0.01.
		for (int i = 0; i < 20; i++)
			f.map.addLine(line("road-" + i, 100.50, 13.75 + i / 100.0, 100.52, 13.76));
		AtomicBoolean drawing = new AtomicBoolean(true);
		// Adds and removes the same line over and over; once it stops, only the twenty lines
		// remain.
		Thread app = new Thread(() -> {
			while (drawing.get()) {
				Line river = line("river", 100.40, 13.70, 100.45, 13.72);
				f.map.addLine(river);
				f.map.removeLine(river);
			}
		});
		app.start();
		try {
			f.frames(500);
		} finally {
			drawing.set(false);
			app.join();
		}
		assertEquals(20, f.map.getAllLines().length);
	}

	@Test
	public void boundCentresTheLineAndFitsItsBoxToTheView() {
		// a box a little taller than wide, as a route often is, in the portrait view
		Line route = line("route", 100.50, 13.75, 100.95, 14.25, 100.70, 14.00);
		f.map.bound(Collections.<IMarker>singletonList(route));

		MapLocation[] box = route.getBound();
		MapLocation centre = f.map.getLocation();
		// The centre is the midpoint of opposite corners 0 and 2 in degrees: lon 100.725, lat
		// 14.0.
		assertEquals((box[0].lon + box[2].lon) / 2, centre.lon, 1e-4);
		assertEquals((box[0].lat + box[2].lat) / 2, centre.lat, 1e-4);

		PointF topLeft = Map.mapLocationToTranslate(box[0]), bottomRight = Map.mapLocationToTranslate(box[2]);
		// Translate units times the scale give pixels on screen.
		float width = Math.abs(bottomRight.x - topLeft.x) * f.map.getScale();
		float height = Math.abs(bottomRight.y - topLeft.y) * f.map.getScale();
		String extent = width + "x" + height + " px at zoom " + f.map.getZoom() + " in "
				+ f.view.getWidth() + "x" + f.view.getHeight();
		assertTrue("fits: " + extent, width <= f.view.getWidth() && height <= f.view.getHeight());
		// One more zoom level doubles both sides, so at least one side must then no longer fit.
		assertTrue("largest zoom: " + extent, 2 * width > f.view.getWidth() || 2 * height > f.view.getHeight());
	}

}
