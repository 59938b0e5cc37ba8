/*
 * Holds a polyline's points and converts them once, at construction, into a direct float buffer of
 * GL_LINES vertices in world coordinates, so drawing needs no further conversion. The style
 * setters store their value and then call the IRequestRender the map has set, if any, to get a
 * redraw; setWeight also clears the map's shared line-order flag. getBound and getLineBound give
 * the box around the points and a cached outline of that box, and toString writes the line as JSON
 * for saving.
 */
package com.synera.api;

import android.graphics.PointF;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A polyline on the map through the given locations.
 */
public class Line implements IMarker {

	/** GL_LINES vertex pairs (x, y, 0) in the map's world coordinates. */
	public FloatBuffer floatBuffer;

	/**
	 * The number of vertices in floatBuffer, two per segment: n points give 2(n - 1), so 3 points
	 * give 4.
	 */
	public int vertextCount;

	/**
	 * RGBA values in 0..1; the default is opaque blue.
	 */
	public float[] color = new float[] { 0f, 0f, 1f, 1f };

	/** Lines with a lower weight are drawn on top and get the tap first. */
	public int weight;

	private MapLocation[] locations;

	private int width = 4;

	private String tag;

	private boolean drawBound;

	private Line lineBound;

	private ILineListener listener;

	private IRequestRender requestRender;

	public Line(MapLocation[] locations) {
		this.locations = locations;
		// Six floats per segment, that is two vertices of x, y and z with z left at 0. Fewer than
		// two points give an empty buffer.
		float[] vertices = new float[Math.max(0, locations.length - 1) * 6];
		for (int i = 0; i + 1 < locations.length; i++) {
			for (int j = 0; j < 2; j++) {
				// The world position is the negation of the map's translate to the location.
				PointF translate = Map.mapLocationToTranslate(locations[i + j]);
				vertices[i * 6 + j * 3] = -translate.x;
				vertices[i * 6 + j * 3 + 1] = -translate.y;
			}
		}
		vertextCount = vertices.length / 3;
		// A direct buffer in native byte order with 4 bytes per float, the form that GL vertex
		// arrays read.
		floatBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		// The position is reset to 0 so that reading starts from the first vertex.
		floatBuffer.put(vertices).position(0);
	}

	public MapLocation[] getLocations() {
		return locations;
	}

	/**
	 * @return the box around the line's points: [0] top-left, [1] top-right, [2] bottom-right,
	 *         [3] bottom-left.
	 */
	@Override
	public MapLocation[] getBound() {
		// Starts at the extremes so that the first point sets all four limits; with no points they
		// stay at these extremes.
		double minLon = Double.MAX_VALUE, minLat = Double.MAX_VALUE;
		double maxLon = -Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
		for (MapLocation location : locations) {
			minLon = Math.min(minLon, location.lon);
			maxLon = Math.max(maxLon, location.lon);
			minLat = Math.min(minLat, location.lat);
			maxLat = Math.max(maxLat, location.lat);
		}
		return new MapLocation[] { new MapLocation(minLon, maxLat), new MapLocation(maxLon, maxLat),
				new MapLocation(maxLon, minLat), new MapLocation(minLon, minLat) };
	}

	public boolean isDrawBound() {
		return drawBound;
	}

	public void setDrawBound(boolean drawBound) {
		this.drawBound = drawBound;
		requestRender();
	}

	/**
	 * @return a closed line around the box of this line, made once: the map asks for it every frame.
	 */
	public Line getLineBound() {
		if (lineBound == null) {
			MapLocation[] bound = getBound();
			// Five points, with the first corner repeated at the end, give the four sides of the
			// box.
			lineBound = new Line(new MapLocation[] { bound[0], bound[1], bound[2], bound[3], bound[0] });
		}
		return lineBound;
	}

	public void setColor(float[] color) {
		this.color = color;
		requestRender();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
		requestRender();
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
		// A static flag on Map, so any line's weight change clears it for all lines.
		Map.VALID_LINE_WEIGHT_ORDER = false;
		requestRender();
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public ILineListener getListener() {
		return listener;
	}

	public void setListener(ILineListener listener) {
		this.listener = listener;
	}

	public void setRequestRender(IRequestRender requestRender) {
		this.requestRender = requestRender;
	}

	/**
	 * Does nothing until the map has set an IRequestRender, so the setters also work on lines that
	 * have not been added yet.
	 */
	private void requestRender() {
		if (requestRender != null)
			requestRender.requestRender();
	}

	/**
	 * The JSON that MapGLSurfaceView's restore reads back; every key is written.
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			JSONArray locationArray = new JSONArray();
			for (MapLocation location : locations)
				locationArray.put(location.toString());
			// Locations are stored as one JSON array string of each MapLocation's toString, not as
			// a nested array.
			json.put("locations", locationArray.toString());
			json.put("weight", weight);
			json.put("width", width);
			// A null tag is written as an empty string, so null and empty tags are saved the same
			// way.
			json.put("tag", tag == null ? "" : tag);
			// Expects color to hold at least four entries, saved as red, green, blue and alpha.
			json.put("red", color[0]);
			json.put("green", color[1]);
			json.put("blue", color[2]);
			json.put("alpha", color[3]);
		} catch (JSONException e) {
			LDLog.log(LDLog.LEVEL_ERROR, "line", e.getMessage());
		}
		return json.toString();
	}

}
