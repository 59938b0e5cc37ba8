/*
 * Holds a map marker's location, icon source, draw offset, weight, tag, popup and tap listener.
 * The icon is either downloaded over HTTP with 10-second connect and read timeouts or decoded from
 * an app resource, chosen by which constructor built the pin. setWeight and setPopup ask for a
 * render through the callback given with setRequestRenderCallback, and setWeight also marks the
 * shared order by weight as out of date. Taps are passed to the IPinListener, giving false when
 * none is set, and toString writes the JSON the pin is rebuilt from.
 */
package com.synera.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.synera.api.logging.LDLog;
import com.synera.api.type.MapLocation;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A marker on the map whose icon comes from a URL or from an app resource.
 */
public class Pin implements IMarker {

	/**
	 * Written to the JSON as "resourcetype", so restoring can tell a URL pin from a resource pin.
	 */
	private static final int RESOURCE_TYPE_URL = 1;

	static final int RESOURCE_TYPE_RESOURCE = 2;

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	/** Pins with a lower weight are drawn on top and get the tap first. */
	public int weight;

	public PointF offset;

	public boolean reload;

	public boolean rerender;

	public boolean isMoving;

	private MapLocation location;

	private int resourceType;

	private String url;

	private Context context;

	private int resourceId;

	private String tag;

	/**
	 * Nothing in this class changes it, so a pin shows from the minimum map zoom upward.
	 */
	private int zoom = Map.MIN_ZOOM_LEVEL;

	private IPinListener listener;

	private Popup popup;

	private IRequestRender requestRender;

	public Pin(MapLocation location, String url) {
		// A URL pin drawn with no offset from its location.
		this(location, url, new PointF(0, 0));
	}

	public Pin(MapLocation location, String url, PointF offset) {
		this.location = location;
		this.url = url;
		this.offset = offset;
		this.resourceType = RESOURCE_TYPE_URL;
	}

	public Pin(MapLocation location, Context context, int resourceId, PointF offset) {
		this.location = location;
		this.context = context;
		this.resourceId = resourceId;
		this.offset = offset;
		this.resourceType = RESOURCE_TYPE_RESOURCE;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
		// The flag is static, shared by every pin and map, so any weight change marks the order of
		// all pins out of date before the render is asked for.
		Map.VALID_PIN_WEIGHT_ORDER = false;
		requestRender();
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public MapLocation getLocation() {
		return location;
	}

	/**
	 * Where the pin stands while it moves; nothing moves it yet, so its location.
	 */
	public MapLocation getMovingLocation() {
		return location;
	}

	/**
	 * @return the lowest map zoom at which the pin shows.
	 */
	public int getZoom() {
		return zoom;
	}

	public void setListener(IPinListener listener) {
		this.listener = listener;
	}

	public boolean hasListener() {
		return listener != null;
	}

	public boolean click(Pin bestChoosedPin, Pin[] otherPin) {
		// Short-circuits: with no listener the call gives false without calling anything,
		// otherwise it gives the listener's own answer.
		return listener != null && listener.onPinClick(bestChoosedPin, otherPin);
	}

	public boolean longClick(Pin bestChoosedPin, Pin[] otherPin) {
		return listener != null && listener.onLongClickPin(bestChoosedPin, otherPin);
	}

	public boolean doubleClick(Pin bestChoosedPin, Pin[] otherPin) {
		return listener != null && listener.onPinDoubleClick(bestChoosedPin, otherPin);
	}

	public Popup getPopup() {
		return popup;
	}

	public void setPopup(Popup popup) {
		this.popup = popup;
		requestRender();
	}

	public void setRequestRenderCallback(IRequestRender requestRender) {
		this.requestRender = requestRender;
	}

	private void requestRender() {
		// Until the map sets the callback, changes ask for no render.
		if (requestRender != null)
			requestRender.requestRender();
	}

	/**
	 * Downloads the icon, or decodes the app's resource. Called off the UI thread.
	 */
	public Bitmap getPinBitmap() throws IOException {
		// Resource pins need the context; URL pins never use the context or resourceId.
		if (resourceType == RESOURCE_TYPE_RESOURCE)
			return BitmapFactory.decodeResource(context.getResources(), resourceId);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// The whole body is read into memory before decoding; a connect or read failure, timeouts
		// included, throws IOException to the caller, and data that is not an image decodes to
		// null.
		byte[] data = Layer.readAll(connection.getInputStream());
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public boolean isRequireRecycle() {
		return true;
	}

	@Override
	public MapLocation[] getBound() {
		// A pin is a point, so all four corners of its bound are its location; callers read
		// corners 0 and 2 as opposite corners.
		return new MapLocation[] { location, location, location, location };
	}

	/**
	 * The JSON that MapGLSurfaceView's restore reads back; every key is written.
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("resourcetype", resourceType);
			json.put("resourceid", resourceId);
			json.put("lon", location.lon);
			json.put("lat", location.lat);
			json.put("offsetx", offset.x);
			json.put("offsety", offset.y);
			// A null url or tag is written as an empty string so every key is present.
			json.put("url", url == null ? "" : url);
			json.put("tag", tag == null ? "" : tag);
			json.put("weight", weight);
		} catch (JSONException e) {
			LDLog.log(LDLog.LEVEL_ERROR, "pin", e.getMessage());
		}
		return json.toString();
	}

}
