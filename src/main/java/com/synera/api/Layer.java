/*
 * Fetches one layer's map tiles over HTTP and keeps them in a disk cache laid out as
 * <zoom>/<layerName>/<x>_<y> under the given directory. getTileAt first passes a key check, run
 * once per layer when doCheckApiKey is set, and then serves the tile from the cache, from the
 * network, or both. With doPreShowCache, a cached tile is returned at once while a background
 * thread downloads a newer one and hands it to the tile's EachLayerOfTile. Every download shares
 * Map.semaphoreForNetwork, which limits how many run at once. toString writes the layer as JSON
 * for saving.
 */
package com.synera.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.synera.api.logging.LDLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tile layer: where its tiles come from, at which levels, and its disk cache.
 */
public class Layer {

	public static class Projection {
		public final String srs;

		Projection(String srs) {
			this.srs = srs;
		}
	}

	/**
	 * Every layer returns this same projection object.
	 */
	private static final Projection EPSG_3857 = new Projection("EPSG:3857");

	/**
	 * Connect and read timeout, in milliseconds, for every request.
	 */
	private static final int TIMEOUT = 10000;

	public String layerName;

	public int weight;

	public int minLevel;

	public int maxLevel;

	public float density;

	/** The base layer is the licensed service: its tiles load only after the key check passes. */
	public boolean doCheckApiKey = true;

	private int layerType;

	private String url;

	/**
	 * Extra query parameters appended to every tile URL; setGETExtraParams replaces the whole
	 * table.
	 */
	private Hashtable<String, String> params = new Hashtable<String, String>();

	private boolean transparent = true;

	/**
	 * Null until the first check, then fixed for the layer's lifetime, so a refused key is never
	 * checked again.
	 */
	private Boolean apiKeyAccepted;

	/**
	 * Background refresh threads that are still running. A thread that finds itself removed from
	 * this list drops its result, which is how cancelLoadUpdatedTile stops delivery.
	 */
	private final List<Thread> updatedTileLoaders = new ArrayList<Thread>();

	public Layer(Context context, String layerName, int layerType, int weight, String url,
			int minLevel, int maxLevel) {
		this.layerName = layerName;
		this.layerType = layerType;
		this.weight = weight;
		this.url = url;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.density = context.getResources().getDisplayMetrics().density;
	}

	public void setGETExtraParams(Hashtable<String, String> params) {
		// Copies the table, so later changes to the caller's Hashtable do not change tile URLs.
		this.params = new Hashtable<String, String>(params);
	}

	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean transparent) {
		this.transparent = transparent;
	}

	public Projection getProjection() {
		return EPSG_3857;
	}

	/**
	 * @return {Short source (1 network, 0 cache), Bitmap}, or null when there is no tile.
	 */
	public Object[] getTileAt(int x, int y, int zoom, File cacheDir, boolean forceUseCache,
			String apiKeyCheckerUrl, String apiReferer, String apiKey,
			Map.Tile.EachLayerOfTile eachLayerOfTile, boolean doPreShowCache) {
		// A refused key makes every tile null, even one that sits in the cache.
		if (doCheckApiKey && !isApiKeyAccepted(apiKeyCheckerUrl, apiReferer, apiKey))
			return null;
		// A null cacheDir turns off both cache reads and writes. For example, zoom 12, layer
		// "example" and tile (3201, 1870) map to 12/example/3201_1870.
		File cacheFile = cacheDir == null ? null : new File(cacheDir, zoom + "/" + layerName + "/"
				+ x + "_" + y);
		// forceUseCache never touches the network: the result is the cached tile or null.
		if (forceUseCache)
			return fromCache(cacheFile);
		String tileUrl = getTileUrl(x, y, zoom);
		// Returns the cached tile at once while loadUpdatedTile fetches it again in the
		// background.
		if (doPreShowCache) {
			Object[] cached = fromCache(cacheFile);
			if (cached != null) {
				loadUpdatedTile(tileUrl, apiReferer, cacheFile, eachLayerOfTile);
				return cached;
			}
		}
		byte[] data = download(tileUrl, apiReferer);
		Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
		// A failed or undecodable download falls back to whatever the cache holds, marked with
		// source 0.
		if (bitmap == null)
			return fromCache(cacheFile);
		// Only bytes that decoded into a bitmap are written to the cache.
		writeCache(cacheFile, data);
		return new Object[] { (short) 1, bitmap };
	}

	public void cancelLoadUpdatedTile() {
		// Interrupts each loader and empties the list. A loader that has already finished
		// downloading still finds itself missing and drops its tile.
		synchronized (updatedTileLoaders) {
			for (Thread loader : updatedTileLoaders)
				loader.interrupt();
			updatedTileLoaders.clear();
		}
	}

	/**
	 * Synchronized on the layer, so concurrent tile requests wait for a single check and the first
	 * caller decides for all of them. Without a checker URL the key counts as refused. Acceptance
	 * needs HTTP 200 and a body that reads exactly "true" after trimming.
	 */
	private synchronized boolean isApiKeyAccepted(String apiKeyCheckerUrl, String apiReferer,
			String apiKey) {
		if (apiKeyAccepted == null) {
			// Set to false before the request, so an exception leaves the layer refused.
			apiKeyAccepted = false;
			if (apiKeyCheckerUrl != null) {
				try {
					// Joins the key parameter with "&" when the URL already has a query and with
					// "?" otherwise; a null key is sent as an empty value.
					HttpURLConnection connection = open(apiKeyCheckerUrl
							+ (apiKeyCheckerUrl.contains("?") ? "&" : "?") + "key="
							+ URLEncoder.encode(apiKey == null ? "" : apiKey, "UTF-8"), apiReferer);
					apiKeyAccepted = connection.getResponseCode() == HttpURLConnection.HTTP_OK
							&& "true".equals(new String(readAll(connection.getInputStream()), "UTF-8")
									.trim());
				} catch (IOException e) {
					LDLog.log(LDLog.LEVEL_DEBUG, "api key", "API key checker: " + e.getMessage());
				}
			}
			// Logged once per layer, because apiKeyAccepted is no longer null after this.
			if (!apiKeyAccepted)
				LDLog.log(LDLog.LEVEL_WARN, "api key", "API key is refused, layer " + layerName
						+ " is not loaded.");
		}
		return apiKeyAccepted;
	}

	private String getTileUrl(int x, int y, int zoom) {
		StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
		try {
			for (java.util.Map.Entry<String, String> param : params.entrySet())
				sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8")).append('&');
		} catch (IOException e) {
			// UTF-8 is a charset every JVM must support, so the encoder does not reach this
			// branch.
			throw new IllegalStateException(e);
		}
		return sb.append("zoom=").append(zoom).append("&x=").append(x).append("&y=").append(y)
				.toString();
	}

	private void loadUpdatedTile(final String tileUrl, final String apiReferer, final File cacheFile,
			final Map.Tile.EachLayerOfTile eachLayerOfTile) {
		// Downloads outside the list lock, then checks under it whether the loader is still
		// listed.
		Thread loader = new Thread() {
			@Override
			public void run() {
				byte[] data = download(tileUrl, apiReferer);
				Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0,
						data.length);
				synchronized (updatedTileLoaders) {
					// The removal serves as both the cancel check and the cleanup: false means
					// cancelLoadUpdatedTile has already cleared the entry.
					if (!updatedTileLoaders.remove(this) || bitmap == null)
						return;
				}
				writeCache(cacheFile, data);
				eachLayerOfTile.setRealTile(bitmap);
				// Set after setRealTile, so the status changes with the new bitmap already in
				// place.
				eachLayerOfTile.setTextureStatus(Map.Tile.EachLayerOfTile.TEXTURE_NOT_LOADED);
			}
		};
		// Registered before the thread starts, so the thread's own remove finds it unless it has
		// been cancelled.
		synchronized (updatedTileLoaders) {
			updatedTileLoaders.add(loader);
		}
		loader.start();
	}

	/**
	 * Source 0 marks a cache hit; a file that does not decode counts as a miss.
	 */
	private static Object[] fromCache(File cacheFile) {
		if (cacheFile == null || !cacheFile.isFile())
			return null;
		Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
		return bitmap == null ? null : new Object[] { (short) 0, bitmap };
	}

	private static void writeCache(File cacheFile, byte[] data) {
		if (cacheFile == null)
			return;
		// Creates the zoom and layer directories the first time a tile is written there.
		cacheFile.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(cacheFile)) {
			out.write(data);
		} catch (IOException e) {
			LDLog.log(LDLog.LEVEL_WARN, "tile cache", "Can not write " + cacheFile + ": "
					+ e.getMessage());
		}
	}

	private static byte[] download(String tileUrl, String apiReferer) {
		try {
			// An interrupt while waiting, such as the one cancelLoadUpdatedTile sends, counts as a
			// failed download.
			Map.semaphoreForNetwork.acquire();
		} catch (InterruptedException e) {
			return null;
		}
		try {
			HttpURLConnection connection = open(tileUrl, apiReferer);
			// Any status other than 200 is treated as no tile.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return readAll(connection.getInputStream());
		} catch (IOException e) {
			LDLog.log(LDLog.LEVEL_DEBUG, "tile", "Can not download " + tileUrl + ": " + e.getMessage());
			return null;
		} finally {
			// Reached only after a successful acquire, because the interrupted path returned
			// before the try.
			Map.semaphoreForNetwork.release();
		}
	}

	private static HttpURLConnection open(String url, String apiReferer) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Every request, the key check included, carries apiReferer behind a fixed scheme prefix.
		connection.setRequestProperty("Referer", "synera://" + apiReferer);
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	static byte[] readAll(InputStream input) throws IOException {
		// Reads the stream to its end and then closes it.
		try (InputStream in = input) {
			return in.readAllBytes();
		}
	}

	/**
	 * The JSON that MapGLSurfaceView's restore reads back.
	 */
	@Override
	public String toString() {
		// These key names are what gets read back. Density, transparency and doCheckApiKey are not
		// written.
		JSONObject json = new JSONObject();
		try {
			json.put("layerid", layerName);
			json.put("layertype", layerType);
			json.put("weight", weight);
			json.put("layerurl", url);
			json.put("minlevel", minLevel);
			json.put("maxlevel", maxLevel);
			json.put("params", new JSONObject(params));
		} catch (JSONException e) {
			LDLog.log(LDLog.LEVEL_ERROR, "layer", e.getMessage());
		}
		return json.toString();
	}

}
