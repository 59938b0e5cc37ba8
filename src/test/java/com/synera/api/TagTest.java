package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.synera.api.type.MapLocation;
import com.synera.example.Device;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagTest {

	@Test
	public void addTagBringsTheTagsPlacesInTheVisibleTilesAsPinsWithPopups() throws Exception {
		Device.startStandIn();
		MapFixture f = new MapFixture();
		f.map.setLocation(new MapLocation(100.5, 13.75));
		f.map.addTag("cafe");
		// the cafes of the Bangkok tile (484125 at zoom 10), and no bank
		TreeSet<String> cafes = new TreeSet<String>(Arrays.asList("bkk01", "bkk02", "bkk09"));
		f.framesUntil(() -> tags(f).equals(cafes));
		assertEquals(cafes, tags(f));
		for (Pin pin : f.map.getAllPin()) {
			assertNotNull(pin.getPopup());
			assertTrue(pin.hasListener());
		}
		assertTrue(Device.requests.stream().anyMatch(r -> r.contains("/epsg3857/10/484125/th?tag[0]=cafe")));

		f.map.removeTag("cafe");
		f.map.addTag("bank");
		TreeSet<String> banks = new TreeSet<String>(Arrays.asList("bkk03", "bkk04", "bkk10"));
		f.framesUntil(() -> tags(f).equals(banks));
		assertEquals(banks, tags(f));
		f.map.removeTag("bank");
		f.frames(100);
		assertEquals(0, f.map.getAllPin().length);
	}

	private static TreeSet<String> tags(MapFixture f) {
		TreeSet<String> tags = new TreeSet<String>();
		for (Pin pin : f.map.getAllPin())
			tags.add(pin.getTag());
		return tags;
	}

}
