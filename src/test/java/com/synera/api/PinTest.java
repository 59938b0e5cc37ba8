package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.synera.api.type.MapLocation;
import com.synera.example.Device;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

	private static final MapLocation BANGKOK = new MapLocation(100.5, 13.75);

	private MapFixture f;
	/** The icon that each pin's getPinBitmap gave the map. */
	private final java.util.Map<Pin, Bitmap> icons = new ConcurrentHashMap<Pin, Bitmap>();
	/** Each pin listener call: the method, the chosen pin and the others. */
	private final List<Object[]> pinCalls = new ArrayList<Object[]>();

	private final IPinListener listener = new IPinListener() {
		@Override
		public boolean onPinClick(Pin pin, Pin[] others) {
			pinCalls.add(new Object[] { "click", pin, others });
			return true;
		}

		@Override
		public boolean onPinDoubleClick(Pin pin, Pin[] others) {
			pinCalls.add(new Object[] { "double", pin, others });
			return true;
		}

		@Override
		public boolean onLongClickPin(Pin pin, Pin[] others) {
			pinCalls.add(new Object[] { "long", pin, others });
			return true;
		}
	};

	@Before
	public void setUp() throws IOException {
		Device.startStandIn();
		f = new MapFixture();
		f.map.setLocation(BANGKOK);
	}

	private Pin pin(MapLocation location, String tag, int weight) {
		Pin pin = new Pin(location, "http://icons.demo/pin.png") {
			@Override
			public Bitmap getPinBitmap() throws IOException {
				Bitmap icon = super.getPinBitmap();
				icons.put(this, icon);
				return icon;
			}
		};
		pin.setTag(tag);
		pin.setWeight(weight);
		return pin;
	}

	@Test
	public void iconsLoadFromTheStandInAndFromAResource() throws Exception {
		Pin fromUrl = pin(BANGKOK, "url", 0);
		Pin fromResource = new Pin(new MapLocation(100.51, 13.75), f.activity,
				android.R.drawable.star_big_on, new PointF(0, 0)) {
			@Override
			public Bitmap getPinBitmap() throws IOException {
				Bitmap icon = super.getPinBitmap();
				icons.put(this, icon);
				return icon;
			}
		};
		f.map.pushPin(fromUrl);
		f.map.pushPin(fromResource);
		f.framesUntil(() -> icons.size() == 2);
		assertEquals(32, icons.get(fromUrl).getWidth());
		assertTrue(icons.get(fromResource).getWidth() > 0);
		assertTrue(Device.requests.contains("GET http://icons.demo/pin.png"));
	}

	@Test
	public void tapGoesToThePinOnTopWithTheOthersAndAPopupToggles() throws Exception {
		Pin top = pin(BANGKOK, "top", 1);
		Pin below = pin(BANGKOK, "below", 2);
		below.setListener(listener);
		top.setListener(listener);
		f.map.pushPin(below);
		f.map.pushPin(top);
		f.framesUntil(() -> icons.size() == 2);
		f.frames(200);
		float x = f.view.getWidth() / 2f, y = f.view.getHeight() / 2f;
		Device.tap(f.view, x, y);
		assertEquals(1, pinCalls.size());
		assertEquals("click", pinCalls.get(0)[0]);
		assertSame(top, pinCalls.get(0)[1]);
		assertArrayEquals(new Pin[] { below }, (Pin[]) pinCalls.get(0)[2]);
		assertNull(f.last("onClick"));

		Device.longPress(f.view, x, y);
		assertEquals("long", pinCalls.get(1)[0]);
		assertSame(top, pinCalls.get(1)[1]);

		f.map.clearPin();
		Pin withPopup = pin(BANGKOK, "popup", 0);
		withPopup.setPopup(new Popup(f.activity.getResources(), "Title"));
		f.map.pushPin(withPopup);
		f.framesUntil(() -> icons.containsKey(withPopup));
		f.frames(200);
		assertTrue(withPopup.getPopup().requireReload);
		Device.tap(f.view, x, y);
		f.frames(100);
		assertFalse("the popup is drawn", withPopup.getPopup().requireReload);
		Device.tap(f.view, x, y);
		f.frames(100);
		assertTrue("the popup is hidden", withPopup.getPopup().requireReload);
	}

	@Test
	public void pinsAreFoundRemovedClearedAndKeptWhileFrozen() {
		Pin a = pin(BANGKOK, "shop-1", 0), b = pin(BANGKOK, "shop-2", 0), c = pin(BANGKOK, null, 0);
		f.map.pushPin(a);
		f.map.pushPin(b);
		f.map.pushPin(c);
		assertEquals(Arrays.asList(a, b), Arrays.asList(f.map.getPinByTag("shop-.*")));
		assertTrue(f.map.removePin(b));
		assertFalse(f.map.removePin(b));
		assertEquals(Arrays.asList(a, c), Arrays.asList(f.map.getAllPin()));

		assertTrue(f.map.freezePin());
		assertFalse(f.map.freezePin());
		Pin d = pin(new MapLocation(100.51, 13.75), "new", 0);
		f.map.pushPin(a);
		f.map.pushPin(b); // where c, with no tag, stands
		f.map.pushPin(d);
		assertEquals(Arrays.asList(a, c), Arrays.asList(f.map.getAllPin()));
		f.map.unFreezePin();
		assertEquals(Arrays.asList(a, b, d), Arrays.asList(f.map.getAllPin()));

		f.map.clearPin();
		assertEquals(0, f.map.getAllPin().length);
	}

	@Test
	public void boundCentresOnThePinsAtAZoomThatHoldsBoth() {
		Pin west = pin(new MapLocation(100.4, 13.7), "w", 0), east = pin(new MapLocation(100.6, 13.8), "e", 0);
		f.map.bound(Arrays.<IMarker> asList(west, east));
		assertEquals(100.5, f.map.getLocation().lon, 1e-4);
		assertEquals(13.75, f.map.getLocation().lat, 1e-2);
		float width = Math.abs(Map.mapLocationToTranslate(west.getLocation()).x
				- Map.mapLocationToTranslate(east.getLocation()).x);
		assertTrue(width * f.map.getScale() <= f.view.getWidth());
		assertTrue(width * f.map.getScale() * 2 > f.view.getWidth());
	}

}
