/*
 * Hosts the map's OpenGL renderer and turns touch input into pan, pinch-zoom, map rotation and
 * camera-tilt changes on renderer.map, with fling and zoom animations run on their own threads.
 * Each event goes first to a GestureDetectorCompat for taps, double taps, long presses and flings,
 * then onTouchEvent handles drags and two-finger moves while holding the renderer.map lock. During
 * interaction the render mode drops to when-dirty, and it returns to continuous through a timer
 * task or the animation threads, gated by isTouching, isFlinking and isZooming. Map state is saved
 * as JSON in a Bundle, kept by onRestoreInstanceState and applied to the map by restoreState once
 * onMapReady fires.
 */
package com.synera.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.synera.api.logging.LDLog;
import com.synera.api.type.CustomInterpolatorFling;
import com.synera.api.type.CustomInterpolatorZoom;
import com.synera.api.type.MapLocation;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapGLSurfaceView extends GLSurfaceView implements ISetRenderMode, MapGlRenderer.IMapReadyListener,
		IZoomListener {
	/**
	 * Created in init; its map field stays null until the GL side has built it, so touch handling
	 * and saving check it first.
	 */
	public MapGlRenderer renderer;
	private IMapListener listener;
	/**
	 * Screen position that a one-finger drag is measured from; reset on ACTION_DOWN and whenever
	 * ignoreOnce re-anchors the drag.
	 */
	private PointF point1;
	/**
	 * Midpoint of the two pointers at the previous event; a two-finger move pans by how far this
	 * midpoint has shifted.
	 */
	private PointF center;
	/**
	 * Pointer angle at ACTION_POINTER_DOWN; the new camera angle is cameraAngleBase plus the
	 * change from this value.
	 */
	private float cameraAngle;
	private float cameraAngleBase;
	private float angle;
	private float angleBase;
	private float diffX;
	private float diffY;
	/**
	 * Holds the pointer spacing from the previous move; inside a pinch step it briefly holds the
	 * change in spacing before being reset to the spacing.
	 */
	private float diffDistance;
	/**
	 * Spacing at ACTION_POINTER_DOWN; once the spacing drifts more than 20 px from it, the gesture
	 * no longer counts as a two-finger tap.
	 */
	private float baseDistance;
	private Context context;

	protected boolean cancelUserFlink;
	/**
	 * Set when a finger lifts, so the next one-finger move re-anchors on the remaining finger
	 * instead of jumping by the distance to it.
	 */
	boolean ignoreOnce;
	private Bundle savedState;
	private GestureDetectorCompat mDetector;

	private FlingingTask animateTask;
	private ZoomingTask animateTaskZoom;
	private boolean isTouching = false;

	private float startPanX;
	private float startPanY;
	/**
	 * Scale factor for changing levels: a pinch switches zoom level once the scale passes the
	 * level's base scale times or divided by sqrt(2).
	 */
	private double pointToChangeLevel = Math.sqrt(2);
	private float tmpSpacing;
	/**
	 * Runs both the allowPanTask and the delayed render-mode restore; their run methods execute on
	 * the timer's thread.
	 */
	private Timer timer;
	private boolean isZooming = false;
	private boolean isFlinking = false;
	/**
	 * Guards isZooming so that only one animated zoom can be claimed at a time.
	 */
	private Object zoomingLockObj = new Object();

	private TimerTask allowPanTask;
	/**
	 * Cleared after a pinch in track-user mode and set back by allowPanTask; while false,
	 * one-finger moves do nothing.
	 */
	private boolean allowPan = true;
	private long delayAfterPinchInTrackUserMode = 500;
	private long twoPointerDownTimestamp;
	/**
	 * True from ACTION_POINTER_DOWN until the spacing drifts over 20 px; with a short press, it
	 * turns the lift of a finger into a zoom out.
	 */
	private boolean doTwoPinchZoomOut;

	public MapGLSurfaceView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	public MapGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}

	/**
	 * Passes the listener on to the renderer as well; the renderer already exists because both
	 * constructors call init.
	 */
	public void setListener(IMapListener listener) {
		this.listener = listener;
		this.renderer.setListener(listener);
	}

	@Override
	public Parcelable onSaveInstanceState() {
		if (renderer != null && renderer.map != null) {
			JSONObject mainJsonObj = new JSONObject();
			try {
				mainJsonObj.put("lat", renderer.map.getLocation().lat);
				mainJsonObj.put("lon", renderer.map.getLocation().lon);
				mainJsonObj.put("zoomlevel", renderer.map.getZoom());
				mainJsonObj.put("scale", renderer.map.getScale());
				mainJsonObj.put("base", renderer.map.getBase().toString());

				Layer[] layers = renderer.map.getAllLayer();
				if (layers.length > 0) {
					JSONArray layerJary = new JSONArray();
					for (Layer layer : layers)
						layerJary.put(layer.toString());
					mainJsonObj.put("layers", layerJary.toString());
				}

				Line[] lines = renderer.map.getAllLines();
				if (lines.length > 0) {
					JSONArray lineJary = new JSONArray();
					for (Line line : lines)
						lineJary.put(line.toString());
					mainJsonObj.put("lines", lineJary.toString());
				}

				Pin[] pins = renderer.map.getAllPin();
				if (pins.length > 0) {
					JSONArray pinJary = new JSONArray();
					for (Pin pin : pins)
						pinJary.put(pin.toString());
					mainJsonObj.put("pins", pinJary.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Bundle bundle = new Bundle();
			bundle.putParcelable("instanceState", super.onSaveInstanceState());
			bundle.putString("data", mainJsonObj.toString());
			return bundle;
		}
		// Without a map, only the parent's state is returned, with no "data" entry.
		return super.onSaveInstanceState();
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			savedState = (Bundle) state;
			state = savedState.getParcelable("instanceState");
		}
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onPause() {
		// renderer.map exists only once the GL thread has created the surface.
		if (renderer.map != null)
			renderer.map.cancelGetCurrentLocation();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void init(Context context) {
		// Requests an OpenGL ES 2.0 context. GLSurfaceView requires the config chooser before
		// setRenderer, and setRenderMode only after it.
		setEGLContextClientVersion(2);
		// initialize renderer
		renderer = new MapGlRenderer(context, this, this, this);

		// RGBA 8-8-8-8 color buffer with a 16-bit depth buffer and no stencil.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		setRenderer(renderer);
		// Goes through the overridden setRenderMode, but listener is still null here, so no
		// callback fires.
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		timer = new Timer();

		// init attributes
		point1 = new PointF(-1, -1);
		center = new PointF(-1, -1);
		mDetector = new GestureDetectorCompat(context, new MapGestureDetector());
	}

	/**
	 * Sets the scale to the current level's base of 1 / 2^(MAX_ZOOM_LEVEL - zoom); for example, 3
	 * levels below the maximum gives 1/8.
	 */
	protected void scaleToDefaule() {
		synchronized (renderer.map) {
			renderer.map.scale(1.0f / (1 << (Map.MAX_ZOOM_LEVEL - renderer.map.getZoom())));
		}
	}

	@Override
	public void setRenderMode(int renderMode) {
		// The listener hears of the new mode before the view applies it.
		if (listener != null)
			listener.onRenderModeChanged(renderMode);
		super.setRenderMode(renderMode);
	}

	/**
	 * Scratch values written both by touch handling on the UI thread and by FlingingTask; both
	 * write them while holding the renderer.map lock.
	 */
	private float x, y, tmpRotate, cos, sin;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Until the map exists no event is consumed; every later path requests a render and
		// returns true.
		if (renderer.map == null)
			return false;

		// The detector sees each event first, so a fling or tap callback may already have run
		// before the branches below.
		mDetector.onTouchEvent(e);
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
			isTouching = true;
			if (getParent() != null && !renderer.map.isDrawerChild())
				getParent().requestDisallowInterceptTouchEvent(true);
			// Interaction renders on demand; the drag anchors to the current pan, and any running
			// fling is stopped.
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			point1.set(e.getX(), e.getY());
			startPanX = renderer.map.getPanX();
			startPanY = renderer.map.getPanY();
			if (animateTask != null && animateTask.isAlive())
				animateTask.interrupt();
		} else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
			if (renderer.map.isIgnoreTouch()) {
				LDLog.log(LDLog.LEVEL_INFO, "touch", "Ignore touch");
				return true;
			}
			if (getParent() != null && !renderer.map.isDrawerChild())
				getParent().requestDisallowInterceptTouchEvent(true);
			// user is panning, need to check tracking mode here
			if (e.getPointerCount() == 1) {
				// The screen delta is divided by the scale and rotated by the camera angle.
				// Example: scale 2, camera at 90 degrees, drag (10, 6) gives x=5 and y=3 with
				// cos=0 and sin=1, so panX becomes start+5 and panY becomes start-3.
				diffX = e.getX() - point1.x;
				diffY = e.getY() - point1.y;

				// With ignoreOnce set and panning allowed, the drag only re-anchors. While pan is
				// blocked nothing happens and ignoreOnce stays set, so the re-anchor happens on
				// the first move after the block ends.
				if (ignoreOnce || !allowPan) {
					if (allowPan) {
						LDLog.log(LDLog.LEVEL_DEBUG, "touch", "Ignore once but allow pan");
						point1.set(e.getX(), e.getY());
						startPanX = renderer.map.getPanX();
						startPanY = renderer.map.getPanY();
						ignoreOnce = false;
					}
				} else {
					synchronized (renderer.map) {
						// In track-user mode, drags under 20 px on both axes are consumed
						// without panning.
						if ((renderer.map.getMode() & Map.MODE_TRACK_USER) != 0
								&& Math.abs(diffX) < 20 && Math.abs(diffY) < 20) {
							return true;
						}
						x = diffX / renderer.map.getScale();
						y = diffY / renderer.map.getScale();
						tmpRotate = renderer.getCameraRotate();
						cos = (float) Math.cos(tmpRotate * Math.PI / 180);
						sin = (float) Math.sin(tmpRotate * Math.PI / 180);
						renderer.map.pan(startPanX + (y * cos + x * sin), startPanY
								+ (x * cos - y * sin), true);
					}
				}
			} else if (e.getPointerCount() == 2) {
				synchronized (renderer.map) {
					// In track-user mode the view does not pan with the fingers' midpoint; only
					// zoom and rotation apply.
					if ((renderer.map.getMode() & Map.MODE_TRACK_USER) == 0) {
						x = ((e.getX(1) + e.getX(0)) / 2 - this.center.x) / renderer.map.getScale();
						y = ((e.getY(1) + e.getY(0)) / 2 - this.center.y) / renderer.map.getScale();
						tmpRotate = renderer.getCameraRotate();
						cos = (float) Math.cos(tmpRotate * Math.PI / 180);
						sin = (float) Math.sin(tmpRotate * Math.PI / 180);
						renderer.map.pan(renderer.map.getPanX() + (y * cos + x * sin),
								renderer.map.getPanY() + (x * cos - y * sin), true);
					}

					tmpSpacing = spacing(e);
					// diffDistance now holds how much the spacing changed since the last move:
					// positive when the fingers spread apart.
					diffDistance = tmpSpacing - diffDistance;
					if (Math.abs(tmpSpacing - baseDistance) > 20)
						doTwoPinchZoomOut = false;

					// orgX/orgY is the map point under the previous midpoint. The code pans there,
					// scales, then pans back by the midpoint's offset at the new scale, so the
					// point under the fingers stays in place.
					float orgX = 0, orgY = 0;
					if ((renderer.map.getMode() & Map.MODE_TRACK_USER) == 0) {
						orgX = renderer.map.getPanX()
								- (this.center.x - getWidth() / 2) / renderer.map.getScale();
						orgY = renderer.map.getPanY()
								+ (this.center.y - getHeight() / 2) / renderer.map.getScale();
					}

					if (diffDistance > 0) {
						// The scale grows by diffDistance * scale / zoomStep, which is
						// proportional to the current scale. With a base of 0.25 the limit is
						// about 0.354. If _zoomIn succeeds and the level's base becomes 0.5, the
						// scale is set to 0.5/sqrt(2), again about 0.354, so the picture does not
						// jump.
						if (renderer.map.getScale() + diffDistance
								/ (renderer.map.zoomStep / renderer.map.getScale()) < (1.0f / (1 << (Map.MAX_ZOOM_LEVEL - renderer.map
								.getZoom()))) * pointToChangeLevel) {
							if ((renderer.map.getMode() & Map.MODE_TRACK_USER) == 0)
								renderer.map.pan(orgX, orgY, false);
							renderer.map.scale(renderer.map.getScale() + diffDistance
									/ (renderer.map.zoomStep / renderer.map.getScale()));
							if ((renderer.map.getMode() & Map.MODE_TRACK_USER) == 0) {
								orgX = renderer.map.getPanX()
										+ (this.center.x - getWidth() / 2)
										/ renderer.map.getScale();
								orgY = renderer.map.getPanY()
										- (this.center.y - getHeight() / 2)
										/ renderer.map.getScale();
								renderer.map.pan(orgX, orgY, false);
							}
						} else {
							if (renderer.map._zoomIn(false))
								renderer.map.scale((1.0f / (1 << (Map.MAX_ZOOM_LEVEL - renderer.map
										.getZoom())) * (float) (1 / Math.sqrt(2))));
						}
					} else {
						// Mirror of the zoom-in case: with a base of 0.25 the floor is about
						// 0.177. After a successful _zoomOut to a base of 0.125, the scale becomes
						// 0.125*sqrt(2), again about 0.177.
						if (renderer.map.getScale() - (-diffDistance)
								/ (renderer.map.zoomStep / renderer.map.getScale()) > (1.0f / (1 << (Map.MAX_ZOOM_LEVEL - renderer.map
								.getZoom())))
								/ pointToChangeLevel) {
							if ((renderer.map.getMode() & Map.MODE_TRACK_USER) == 0)
								renderer.map.pan(orgX, orgY, false);
							renderer.map.scale(renderer.map.getScale() - (-diffDistance)
									/ (renderer.map.zoomStep / renderer.map.getScale()));
							if ((renderer.map.getMode() & Map.MODE_TRACK_USER) == 0) {
								orgX = renderer.map.getPanX()
										+ (this.center.x - getWidth() / 2)
										/ renderer.map.getScale();
								orgY = renderer.map.getPanY()
										- (this.center.y - getHeight() / 2)
										/ renderer.map.getScale();
								renderer.map.pan(orgX, orgY, false);
							}
						} else {
							if (renderer.map._zoomOut(false))
								renderer.map.scale((1.0f / (1 << (Map.MAX_ZOOM_LEVEL - renderer.map
										.getZoom())) * (float) Math.sqrt(2)));
						}
					}
					// Restores diffDistance and center to the absolute spacing and midpoint, so
					// the next move measures from this event.
					diffDistance = tmpSpacing;
					this.center.set((e.getX(1) + e.getX(0)) / 2, (e.getY(1) + e.getY(0)) / 2);

					if (renderer.map.isCanRotateCamera()) {
						// This local shadows the field that holds the starting angle; the result
						// lies within (-360, 360).
						float cameraAngle = (cameraAngleBase + (getAngle(e) - this.cameraAngle)) % 360;
						// Angles within 3 degrees of 90, or of its equivalent -270, snap to
						// exactly 90. The scale bar and cross sign are drawn only at exactly 90.
						if (cameraAngle > 87 && cameraAngle < 93 || cameraAngle > -273
								&& cameraAngle < -267)
							cameraAngle = 90;
						renderer.setCameraRotate(cameraAngle);
						// The up vector is (-cos, sin, 0); at 90 degrees it is (0, 1, 0).
						renderer.setLookAtUp(-(float) Math.cos(cameraAngle * Math.PI / 180),
								(float) Math.sin(cameraAngle * Math.PI / 180), 0);
						if (renderer.getCameraRotate() != 90) {
							renderer.map.setDrawScaleBar(false);
							renderer.map.setDrawCrossSign(false);
						} else {
							renderer.map.setDrawScaleBar(true);
							renderer.map.setDrawCrossSign(true);
						}
					}
					if (renderer.map.isCanRotate()) {
						// Map rotation uses the same base-plus-change formula as the camera angle,
						// starting from the map's rotation when the second finger went down.
						float angle = (angleBase + (getAngle(e) - this.angle)) % 360;
						renderer.map.rotate(angle);
					}
				}
			}
		} else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
			// Captures the pinch baselines: spacing, midpoint, pan, camera and map angles. The
			// timestamp is set only when exactly two pointers are down.
			if (getParent() != null && !renderer.map.isDrawerChild())
				getParent().requestDisallowInterceptTouchEvent(true);
			isTouching = true;
			diffDistance = spacing(e);
			baseDistance = diffDistance;
			center.set((e.getX(1) + e.getX(0)) / 2, (e.getY(1) + e.getY(0)) / 2);
			startPanX = renderer.map.getPanX();
			startPanY = renderer.map.getPanY();
			cameraAngleBase = renderer.getCameraRotate();
			angleBase = renderer.map.getRotate();
			// getAngle returns -1 when more than two pointers are down.
			cameraAngle = angle = getAngle(e);
			if (animateTask != null && animateTask.isAlive())
				animateTask.interrupt();
			doTwoPinchZoomOut = true;
			if (e.getPointerCount() == 2)
				twoPointerDownTimestamp = System.currentTimeMillis();
		} else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
			if (getParent() != null && !renderer.map.isDrawerChild())
				getParent().requestDisallowInterceptTouchEvent(false);
			// The finger that stays down must re-anchor the drag, or the map would jump by the
			// distance between the two fingers.
			ignoreOnce = true;
			// In track-user mode, panning stays blocked for delayAfterPinchInTrackUserMode
			// ms after a pinch. Any earlier pending unblock is cancelled first.
			if ((renderer.map.getMode() & Map.MODE_TRACK_USER) != 0) {
				if (allowPanTask != null)
					allowPanTask.cancel();
				allowPanTask = new TimerTask() {
					@Override
					public void run() {
						allowPan = true;
					}
				};

				allowPan = false;
				timer.schedule(allowPanTask, delayAfterPinchInTrackUserMode);
			}
			// A two-finger tap means both fingers were down for under 100 ms and the spacing never
			// drifted 20 px. The zoom out centres on their midpoint, since the event still has two
			// pointers.
			long downTime = System.currentTimeMillis() - twoPointerDownTimestamp;
			if (e.getPointerCount() == 2 && downTime < 100 && doTwoPinchZoomOut)
				zoomOutWithAnimation(e);
		} else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
			try {
				if (getParent() != null && !renderer.map.isDrawerChild())
					getParent().requestDisallowInterceptTouchEvent(false);
			} catch (Exception e2) {
			}
			isTouching = false;
			// Runs on the timer thread 100 ms later and restores continuous rendering only if
			// neither animation thread is alive; otherwise those threads restore it when they
			// finish.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if ((animateTask == null || !animateTask.isAlive())
							&& (animateTaskZoom == null || !animateTaskZoom.isAlive()))
						setRenderMode(RENDERMODE_CONTINUOUSLY);
				}
			}, 100);
		}

		requestRender();
		return true;
	}

	/**
	 * Angle in degrees within [0, 360) of the vector from pointer 0 to pointer 1. Y is negated
	 * because screen y grows downward, so pointer 1 directly above pointer 0 gives 90.
	 */
	private float getAngle(MotionEvent e) {
		if (e.getPointerCount() != 2)
			return -1;
		double rtn = Math.atan2(-(e.getY(1) - e.getY(0)), e.getX(1) - e.getX(0));
		if (rtn < 0)
			rtn += 2 * Math.PI;
		return (float) (rtn * (180.0 / Math.PI));
	}

	private float spacing(MotionEvent event) {
		// Euclidean distance between the first two pointers; the event must hold at least two.
		return (float) Math.sqrt((event.getX(0) - event.getX(1))
				* (event.getX(0) - event.getX(1)) + (event.getY(0) - event.getY(1))
				* (event.getY(0) - event.getY(1)));
	}

	class MapGestureDetector extends GestureDetector.SimpleOnGestureListener implements
			GestureDetector.OnDoubleTapListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Only when doubleClickMap does not handle the tap does it start a zoom-in animation
			// centred on the tap, replacing any running zoom thread. It does this without claiming
			// isZooming as zoomInWithAnimation does.
			if (!renderer.map.canZoomIn())
				return false;
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			if (!renderer.map.doubleClickMap(e)) {
				if (animateTaskZoom != null)
					animateTaskZoom.interrupt();
				animateTaskZoom = new ZoomingTask(renderer, true, e);
				animateTaskZoom.start();
			}
			return super.onDoubleTap(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Renders once explicitly, since the view may be in when-dirty mode during the touch.
			renderer.map.longClickOnMap(e);
			renderer.requestRenderOnce();
			super.onLongPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			renderer.map.clickOnMap(e);
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (renderer.map.isIgnoreTouch()) {
				LDLog.log(LDLog.LEVEL_INFO, "touch", "Ignore fling");
				return true;
			}
			// Fling is refused only when the mode is exactly MODE_TRACK_USER, not on the bit test
			// used elsewhere.
			if (renderer.map.getMode() == Map.MODE_TRACK_USER)
				return false;
			// Velocities are in pixels per second. Any earlier fling was already interrupted on
			// ACTION_DOWN.
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			animateTask = new FlingingTask(renderer, velocityX, velocityY);
			animateTask.start();
			return super.onFling(e1, e2, velocityX, velocityY);
		}

	}

	/**
	 * Moves the map in 61 steps (i from 0 to 60) about 15 ms apart, panning each step by
	 * velocity/100/scale times the interpolator value, rotated like a drag. Example: velocityX
	 * 1000 at scale 1 gives 10 units times the interpolation per step.
	 */
	class FlingingTask extends Thread {

		private MapGlRenderer renderer;
		private float velocityX, velocityY;
		private boolean cancel = false;
		private CustomInterpolatorFling interpolator;

		public FlingingTask(MapGlRenderer renderer, float velocityX, float velocityY) {
			this.renderer = renderer;
			this.velocityX = velocityX;
			this.velocityY = velocityY;
			this.interpolator = new CustomInterpolatorFling();
		}

		@Override
		public void run() {
			isFlinking = true;
			float step = 60, pause = 15, itpl;
			for (int i = 0; i <= step && !cancel; i++) {
				synchronized (renderer.map) {
					itpl = interpolator.getInterpolation((float) i / step);
					x = (velocityX / 100 / renderer.map.getScale()) * itpl;
					y = (velocityY / 100 / renderer.map.getScale()) * itpl;
					tmpRotate = renderer.getCameraRotate();
					cos = (float) Math.cos(tmpRotate * Math.PI / 180);
					sin = (float) Math.sin(tmpRotate * Math.PI / 180);
					renderer.map.pan(renderer.map.getPanX() + (y * cos + x * sin),
							renderer.map.getPanY() + (x * cos - y * sin), false);
				}
				requestRender();
				// An interrupt during the sleep ends the thread without onPostExecute, so render
				// mode is left to whatever stopped it.
				try {
					Thread.sleep((long) pause);
				} catch (InterruptedException e) {
					isFlinking = false;
					return;
				}
			}
			isFlinking = false;
			onPostExecute();
		}

		private void onPostExecute() {
			// Runs on the fling thread; continuous rendering returns only if no finger is down and
			// no zoom is running.
			if (!isTouching && !isZooming)
				setRenderMode(RENDERMODE_CONTINUOUSLY);
		}

		@Override
		public void interrupt() {
			// cancel stops the loop at its next check, even when the interrupt arrives between
			// sleeps.
			cancel = true;
			isFlinking = false;
			super.interrupt();
		};
	}

	class ZoomingTask extends Thread {

		private MapGlRenderer renderer;
		private CustomInterpolatorZoom interpolator;
		private float diffScale, currentScale;
		private boolean cancel = false, isZoomIn;
		private float x, y;

		/**
		 * The target is the next or previous level's base scale, with diffScale the distance to
		 * it. Example: if MAX_ZOOM_LEVEL-(zoom+1) is 2, newScale is 0.25, and from 0.2 diffScale
		 * is 0.05. x and y hold the focus offset from the view centre.
		 */
		public ZoomingTask(MapGlRenderer renderer, boolean isZoomIn, MotionEvent e) {
			this.renderer = renderer;
			this.isZoomIn = isZoomIn;
			float newScale;
			if (isZoomIn)
				newScale = 1.0f / (1 << (Map.MAX_ZOOM_LEVEL - (renderer.map.getZoom() + 1)));
			else
				newScale = 1.0f / (1 << (Map.MAX_ZOOM_LEVEL - (renderer.map.getZoom() - 1)));
			this.currentScale = renderer.map.getScale();
			this.diffScale = newScale - currentScale;
			if (e == null) {
				// With no event, as from zoomIn() and zoomOut(), the zoom centres on the view.
				x = y = 0;
			} else if (e.getPointerCount() == 2) {
				x = (e.getX(0) + e.getX(1)) / 2 - getWidth()
						/ 2;
				y = (e.getY(0) + e.getY(1)) / 2 - getHeight()
						/ 2;
			} else {
				x = e.getX() - getWidth() / 2;
				y = e.getY() - getHeight() / 2;
			}
			this.interpolator = new CustomInterpolatorZoom();
		}

		@Override
		public void run() {
			// 16 steps about 10 ms apart.
			float itpl, step = 15, pause = 10;

			for (int i = 0; i <= step && !cancel; i++) {
				itpl = interpolator.getInterpolation((float) i / step);
				float orgX = 0, orgY = 0;

				// Same focus-keeping technique as the pinch: pan to the focus point at the old
				// scale, scale, then pan back by the offset at the new scale.
				if ((renderer.map.getMode() & Map.MODE_TRACK_USER) == 0) {
					orgX = renderer.map.getPanX() - x / renderer.map.getScale();
					orgY = renderer.map.getPanY() + y / renderer.map.getScale();

				}
				synchronized (renderer.map) {
					if ((renderer.map.getMode() & Map.MODE_TRACK_USER) == 0) {
						renderer.map.pan(orgX, orgY, false);
					}

					// Moves linearly from currentScale toward newScale, weighted by the
					// interpolator.
					renderer.map.scale(currentScale + itpl * diffScale);
					orgX = renderer.map.getPanX() + x / renderer.map.getScale();
					orgY = renderer.map.getPanY() - y / renderer.map.getScale();

					if ((renderer.map.getMode() & Map.MODE_TRACK_USER) == 0) {
						renderer.map.pan(orgX, orgY, false);
					}
				}

				requestRender();
				try {
					Thread.sleep((long) pause);
				} catch (InterruptedException e) {
					// An interrupted zoom clears isZooming but does not change the zoom level.
					synchronized (zoomingLockObj) {
						isZooming = false;
					}
					return;
				}
			}
			onPostExecute();
		}

		/**
		 * Runs on the zoom thread. It releases the isZooming claim, then commits the level change
		 * so the map's level matches the animated scale.
		 */
		protected void onPostExecute() {
			synchronized (zoomingLockObj) {
				isZooming = false;
			}

			if (isZoomIn)
				renderer.map.zoomIn(false);
			else
				renderer.map.zoomOut(false);
			if (!isTouching && !isFlinking) {
				setRenderMode(RENDERMODE_CONTINUOUSLY);
				renderer.map.requestContinusly();
			}
		}

		@Override
		public void interrupt() {
			cancel = true;
			super.interrupt();
		}

	}

	private void restoreState(Map map) {
		// A JSONException aborts the rest, leaving whatever was applied before it on the map.
		if (savedState != null) {
			try {
				JSONObject mainJsonObj = new JSONObject(savedState.getString("data"));
				map.setLocation(new MapLocation(mainJsonObj.getDouble("lon"), mainJsonObj
						.getDouble("lat")));
				map.setZoom(mainJsonObj.getInt("zoomlevel"));
				// Scale is read back as its string form and parsed.
				map.scale(Float.parseFloat(mainJsonObj.getString("scale")));

				// The base layer's JSON text carries its id, type, weight, URL, level range and a
				// params object of string pairs.
				JSONObject baseJobj = new JSONObject(mainJsonObj.getString("base"));
				Layer layer = new Layer(context, baseJobj.getString("layerid"),
						baseJobj.getInt("layertype"), baseJobj.getInt("weight"),
						baseJobj.getString("layerurl"), baseJobj.getInt("minlevel"),
						baseJobj.getInt("maxlevel"));
				JSONObject baseParamsObj = baseJobj.getJSONObject("params");
				Hashtable<String, String> params = new Hashtable<String, String>();
				Iterator<?> keys = baseParamsObj.keys();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					String value = baseParamsObj.getString(key);
					params.put(key, value);
				}
				layer.setGETExtraParams(params);
				map.setBase(layer);

				if (mainJsonObj.has("layers")) {
					JSONArray layerJary = new JSONArray(mainJsonObj.getString("layers"));
					for (int i = 0; i < layerJary.length(); i++) {
						JSONObject layerJobj = new JSONObject(layerJary.getString(i));
						layer = new Layer(context, layerJobj.getString("layerid"),
								layerJobj.getInt("layertype"), layerJobj.getInt("weight"),
								layerJobj.getString("layerurl"), layerJobj.getInt("minlevel"),
								layerJobj.getInt("maxlevel"));
						baseParamsObj = layerJobj.getJSONObject("params");
						params.clear();
						keys = baseParamsObj.keys();
						while (keys.hasNext()) {
							String key = keys.next().toString();
							String value = baseParamsObj.getString(key);
							params.put(key, value);
						}
						layer.setGETExtraParams(params);
						map.addLayer(layer);
					}
				}

				if (mainJsonObj.has("lines")) {
					JSONArray lineJary = new JSONArray(mainJsonObj.getString("lines"));
					for (int i = 0; i < lineJary.length(); i++) {
						JSONObject lineObj = new JSONObject(lineJary.getString(i));
						JSONArray eachLineJary = new JSONArray(lineObj.getString("locations"));
						MapLocation[] locations = new MapLocation[eachLineJary.length()];
						for (int j = 0; j < locations.length; j++) {
							JSONObject jObj = new JSONObject(eachLineJary.getString(j));
							locations[j] = new MapLocation(jObj.getDouble("lon"),
									jObj.getDouble("lat"));
						}
						Line line = new Line(locations);
						line.setWeight(lineObj.getInt("weight"));
						line.setWidth(lineObj.getInt("width"));
						line.setTag(lineObj.getString("tag"));
						line.setColor(new float[] { (float) lineObj.getDouble("red"),
								(float) lineObj.getDouble("green"),
								(float) lineObj.getDouble("blue"),
								(float) lineObj.getDouble("alpha") });
						map.addLine(line);
					}
				}

				if (mainJsonObj.has("pins")) {
					JSONArray pinJary = new JSONArray(mainJsonObj.getString("pins"));
					for (int i = 0; i < pinJary.length(); i++) {
						JSONObject pinObj = new JSONObject(pinJary.getString(i));
						Pin p;
						// A pin's image comes from an app resource id when its resourcetype says
						// so; otherwise it comes from its url.
						if (pinObj.getInt("resourcetype") == Pin.RESOURCE_TYPE_RESOURCE) {
							p = new Pin(new MapLocation(pinObj.getDouble("lon"), pinObj
									.getDouble("lat")), context, pinObj.getInt("resourceid"),
									new PointF((float) pinObj.getDouble("offsetx"),
											(float) pinObj.getDouble("offsety")));
						} else
							p = new Pin(new MapLocation(pinObj.getDouble("lon"), pinObj
									.getDouble("lat")), pinObj.getString("url"), new PointF(
									(float) pinObj.getDouble("offsetx"),
									(float) pinObj.getDouble("offsety")));
						p.setTag(pinObj.getString("tag"));
						p.setWeight(pinObj.getInt("weight"));

						try {
							// A pin gets a listener only if the hosting context implements
							// IPinListener; otherwise the failed cast is logged.
							p.setListener((IPinListener) context);
						} catch (Exception e) {
							LDLog.log(LDLog.LEVEL_ERROR, getClass().getSimpleName(),
									"Can not cast context to IPinListener: " + e.getMessage());
						}
						map.pushPin(p);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onMapReady(Map map) {
		restoreState(map);
	}

	/**
	 * Returns false when the map cannot zoom in or another animated zoom holds isZooming. The
	 * claim is released by the ZoomingTask when it ends or is interrupted.
	 */
	protected boolean zoomInWithAnimation(MotionEvent e) {
		if (!renderer.map.canZoomIn())
			return false;

		synchronized (zoomingLockObj) {
			if (isZooming) {
				LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(),
						"Can not zoom in/out while current zoom in/out has not done yet.");
				return false;
			} else {
				isZooming = true;
			}
		}
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		if (animateTaskZoom != null)
			animateTaskZoom.interrupt();
		animateTaskZoom = new ZoomingTask(renderer, true, e);
		animateTaskZoom.start();
		return true;
	}

	/**
	 * Also triggered by the two-finger tap, with the event giving the focus point.
	 */
	protected boolean zoomOutWithAnimation(MotionEvent e) {
		if (!renderer.map.canZoomOut())
			return false;

		synchronized (zoomingLockObj) {
			if (isZooming) {
				LDLog.log(LDLog.LEVEL_WARN, getClass().getSimpleName(),
						"Can not zoom in/out while current zoom in/out has not done yet.");
				return false;
			} else {
				isZooming = true;
			}
		}
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		if (animateTaskZoom != null)
			animateTaskZoom.interrupt();
		animateTaskZoom = new ZoomingTask(renderer, false, e);
		animateTaskZoom.start();
		return true;
	}

	@Override
	public void setRenderModeWhenNoAnimation(int renderMode, String reason) {
		// Requests are ignored while a finger is down or a fling or zoom is running; those paths
		// restore the mode themselves.
		if (!isTouching && !isFlinking && !isZooming) {
			setRenderMode(renderMode);
		}
	}

	@Override
	public int getRenderModeWhenNoAnimation() {
		return getRenderMode();
	}

	@Override
	public void requestRenderOnce() {
		requestRender();
	}

	public long getDelayAfterPinchInTrackUserMode() {
		return delayAfterPinchInTrackUserMode;
	}

	/**
	 * Takes effect at the next finger lift in track-user mode.
	 */
	public void setDelayAfterPinchInTrackUserMode(long delayAfterPinchInTrackUserMode) {
		this.delayAfterPinchInTrackUserMode = delayAfterPinchInTrackUserMode;
	}

	@Override
	public boolean zoomIn() {
		return zoomInWithAnimation(null);
	}

	@Override
	public boolean zoomOut() {
		return zoomOutWithAnimation(null);
	}
	
	@Override
	public void cancelUserFlink(){
		if (animateTask != null)
			animateTask.interrupt();
		if (animateTaskZoom != null)
			animateTaskZoom.interrupt();		
	}

}
