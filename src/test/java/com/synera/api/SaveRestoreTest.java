package com.synera.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.os.Parcelable;
import android.util.SparseArray;

import com.synera.api.type.MapLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveRestoreTest {

	@Test
	public void aNewViewGetsBackTheSavedMap() {
		MapFixture before = new MapFixture();
		Map map = before.map;
		map.setLocation(new MapLocation(100.5, 13.75));
		map.setZoom(12);
		map.addLayer(new Layer(before.activity, "demo", 0, 0, "http://tiles.demo/tile", 3, 18));
		Line line = new Line(new MapLocation[] { new MapLocation(100.5, 13.75), new MapLocation(100.6, 13.8) });
		line.setTag("road");
		line.setColor(new float[] { 1f, 0.5f, 0f, 1f });
		map.addLine(line);
		Pin pin = new Pin(new MapLocation(100.55, 13.77), "http://icons.demo/pin.png", new PointF(0, 8));
		pin.setTag("shop");
		map.pushPin(pin);

		SparseArray<Parcelable> states = new SparseArray<Parcelable>();
		before.view.saveHierarchyState(states);
		Map restored = new MapFixture(states).map;

		assertEquals(100.5, restored.getLocation().lon, 1e-5);
		assertEquals(13.75, restored.getLocation().lat, 1e-5);
		assertEquals(12, restored.getZoom());
		assertEquals(map.getScale(), restored.getScale(), 0f);
		assertEquals(2, restored.getAllLayer().length);
		for (int i = 0; i < 2; i++)
			assertEquals(map.getAllLayer()[i].layerName, restored.getAllLayer()[i].layerName);
		assertEquals(map.getBase().toString(), restored.getBase().toString());
		assertEquals(true, restored.getBase().doCheckApiKey);
		assertEquals(false, restored.getAllLayer()[1].doCheckApiKey);

		Line restoredLine = restored.getAllLines()[0];
		assertEquals("road", restoredLine.getTag());
		assertEquals(line.getLocations()[1].toString(), restoredLine.getLocations()[1].toString());
		assertArrayEquals(line.color, restoredLine.color, 0f);
		Pin restoredPin = restored.getAllPin()[0];
		assertEquals(pin.toString(), restoredPin.toString());
	}

}
