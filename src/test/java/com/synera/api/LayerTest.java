/*
 * Robolectric tests of tile layers and the tile cache, on a MapFixture centred at lon 100.5, lat
 * 13.75 with external storage mounted and an empty meta-data bundle, so the app has no API key.
 * The demo layer wraps getTileAt to record each tile's name, result and EachLayerOfTile; the tests
 * read the result's first element as a Short source, 1 for a tile from the network and 0 for one
 * from the cache, and its second as the Bitmap. Requests are counted by substring in
 * Device.requests, and cache files are checked under longdomap_cache laid out as zoom/layer/x_y.
 */
package com.synera.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.synera.api.type.MapLocation;
import com.synera.example.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LayerTest {

	/**
	 * The layer gets this URL without its final "?", while count looks for it with it.
	 */
	private static final String TILE = "http://tiles.demo/tile?";

	private MapFixture f;
	private File cacheDir;
	/** What getTileAt gave the map's draw loop, with the tile it was for. */
	private final List<Object[]> tiles = new CopyOnWriteArrayList<Object[]>();

	@Before
	public void setUp() throws Exception {
		Device.startStandIn();
		// Emptied so request counts start at zero in every test.
		Device.requests.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the app's manifest has meta-data, but no API key
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = new Bundle();
		f = new MapFixture();
		// The cache root the map writes under the activity's external files directory.
		cacheDir = new File(f.activity.getExternalFilesDir("map_cache"), "longdomap_cache");
		// At zoom 10 this location lies in column 797, row 472, the tile every wait below looks
		// for.
		f.map.setLocation(new MapLocation(100.5, 13.75));
	}

	private Layer demoLayer() {
		return new Layer(f.activity, "demo", 0, 0, TILE.substring(0, TILE.length() - 1), 1, 20) {
			@Override
			public Object[] getTileAt(int x, int y, int zoom, File cacheDir, boolean forceUseCache,
					String apiKeyCheckerUrl, String apiReferer, String apiKey,
					Map.Tile.EachLayerOfTile eachLayerOfTile, boolean doPreShowCache) {
				Object[] tile = super.getTileAt(x, y, zoom, cacheDir, forceUseCache, apiKeyCheckerUrl,
						apiReferer, apiKey, eachLayerOfTile, doPreShowCache);
				// Named zoom/x_y, matching the cache file 797_472 under 10/demo.
				tiles.add(new Object[] { zoom + "/" + x + "_" + y, tile, eachLayerOfTile });
				return tile;
			}
		};
	}

	private Object[] tileAt(String name, short source) {
		for (Object[] tile : tiles)
			if (tile[0].equals(name) && tile[1] != null && (Short) ((Object[]) tile[1])[0] == source)
				return tile;
		return null;
	}

	private long count(String requestPart) {
		return Device.requests.stream().filter(r -> r.contains(requestPart)).count();
	}

	@Test
	public void addedLayerTilesComeFromTheStandInAndThenFromTheCache() throws Exception {
		// Pre-show off, so the first pass records only tiles from the network and no cached
		// copies.
		f.map.setDoPreShowCache(false);
		f.map.addLayer(demoLayer());
		f.framesUntil(() -> tileAt("10/797_472", (short) 1) != null);
		Object[] tile = tileAt("10/797_472", (short) 1);
		assertNotNull(tile);
		// A downloaded tile decodes to a bitmap 256 px wide.
		assertEquals(256, ((Bitmap) ((Object[]) tile[1])[1]).getWidth());
		assertTrue(count(TILE) > 0);
		assertTrue(new File(cacheDir, "10/demo/797_472").length() > 0);

		// Once requests are no longer answered and forceUseCache is set, clearing the drawn tiles
		// makes the map load the tile again, and the wait looks for a cache result.
		Device.stopStandIn();
		tiles.clear();
		f.map.forceUseCache = true;
		f.map.clearMapCache(Map.CLEAR_TILE_MODE_ALL);
		f.framesUntil(() -> tileAt("10/797_472", (short) 0) != null);
		assertNotNull(tileAt("10/797_472", (short) 0));
	}

	@Test
	public void theBaseLayerIsRefusedByTheKeyCheckerOnce() throws Exception {
		ShadowLog.clear();
		// After 1.5 s of frames the key check was asked exactly once, no base tile image was
		// requested, one "refused" warning was logged under the "api key" tag and doCheckApiKey
		// stays true.
		f.frames(1500);
		assertEquals(1, count("http://api.synera.com/map/services/checkkey?key="));
		assertEquals(0, count("img.php"));
		assertEquals(1, ShadowLog.getLogsForTag("api key").stream()
				.filter(l -> l.type == Log.WARN && l.msg.contains("refused")).count());
		assertTrue(f.map.getBase().doCheckApiKey);
	}

	@Test
	public void aMapOnReadOnlyOrMissingStorageStartsAndMeasuresItsCache() throws Exception {
		// Written before either fixture; read-only storage still measures the 100 bytes, while
		// unmounted storage reports 0.
		write(new File(cacheDir, "10/demo/1_2"), 100);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		MapFixture readOnly = new MapFixture();
		readOnly.map.getCacheSize();
		MapFixture.await(() -> readOnly.last("onFihishCheckCacheSize") != null);
		assertEquals(100L, readOnly.last("onFihishCheckCacheSize")[1]);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MapFixture none = new MapFixture();
		none.map.getCacheSize();
		MapFixture.await(() -> none.last("onFihishCheckCacheSize") != null);
		assertEquals(0L, none.last("onFihishCheckCacheSize")[1]);
	}

	@Test
	public void cacheIsMeasuredAndClearedPerLayer() throws Exception {
		// Three files of 100, 100 and 50 bytes in two layers make the 250-byte total.
		write(new File(cacheDir, "10/demo/1_2"), 100);
		write(new File(cacheDir, "11/demo/3_4"), 100);
		write(new File(cacheDir, "10/other/1_2"), 50);
		f.map.getCacheSize();
		MapFixture.await(() -> f.last("onFihishCheckCacheSize") != null);
		assertEquals(250L, f.last("onFihishCheckCacheSize")[1]);

		// Deletes the demo folders at every zoom but leaves other layers, so the remeasured size
		// is 50.
		f.map.clearCache(false, "demo");
		assertNotNull(f.last("onFinishClearCache"));
		assertFalse(new File(cacheDir, "10/demo").exists());
		assertFalse(new File(cacheDir, "11/demo").exists());
		assertTrue(new File(cacheDir, "10/other/1_2").exists());
		// Cleared so last can only find the new measurement.
		f.calls.clear();
		f.map.getCacheSize();
		MapFixture.await(() -> f.last("onFihishCheckCacheSize") != null);
		assertEquals(50L, f.last("onFihishCheckCacheSize")[1]);
	}

	@Test
	public void preShowGivesTheCachedTileThenHandsTheFreshOneToTheTile() throws Exception {
		// The first load downloads the tile and writes it to the cache; after a clear, pre-show
		// gives the cached copy first, the fresh tile reaches EachLayerOfTile's realTile, and 300
		// ms of frames later realTile is empty again.
		f.map.addLayer(demoLayer());
		f.framesUntil(() -> tileAt("10/797_472", (short) 1) != null);
		assertNotNull(tileAt("10/797_472", (short) 1));

		tiles.clear();
		f.map.clearMapCache(Map.CLEAR_TILE_MODE_ALL);
		long before = count("zoom=10&x=797&y=472");
		Object[] cached = null;
		// At most 500 frames 20 ms apart, about 10 s, stopping at the first cache result.
		for (int i = 0; i < 500 && cached == null; i++) {
			f.view.renderer.onDrawFrame(null);
			Thread.sleep(20);
			cached = tileAt("10/797_472", (short) 0);
		}
		assertNotNull(cached);
		// realTile is private to the EachLayerOfTile class, so it is read reflectively.
		Field realTile = cached[2].getClass().getDeclaredField("realTile");
		realTile.setAccessible(true);
		Object layerOfTile = cached[2];
		MapFixture.await(() -> {
			try {
				return realTile.get(layerOfTile) != null;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		assertNotNull(realTile.get(cached[2]));
		// Exactly one new request for that tile fetched the fresh copy.
		assertEquals(before + 1, count("zoom=10&x=797&y=472"));
		f.frames(300);
		assertNull(realTile.get(cached[2]));
	}

	private static void write(File file, int size) throws Exception {
		// Creates the zoom and layer folders the file sits in.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}

}
