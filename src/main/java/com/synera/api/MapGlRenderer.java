/*
 * Builds the single Map on the GL thread the first time a surface is created, hands it any
 * listener set earlier and reports it through IMapReadyListener; later surface creations keep that
 * Map. Each size change resets the viewport and an orthographic projection centred on the view,
 * then tells the Map its new width and height. Every frame clears the buffers, builds a view
 * matrix from a camera at z=3 looking at the origin, multiplies it into the projection and lets
 * the Map draw with the result. Once the Map reports no animation, rendering switches to
 * when-dirty so frames stop until one is requested.
 */
package com.synera.api;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Creates the Map on the GL thread (it needs the GL context) and draws it every frame.
 */
public class MapGlRenderer implements GLSurfaceView.Renderer {

	public interface IMapReadyListener {
		void onMapReady(Map map);
	}

	/**
	 * The zoom a newly created Map starts at.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 10;

	public Map map;
	private Context context;
	private ISetRenderMode setRenderMode;
	private IMapReadyListener mapReadyListener;
	private IZoomListener zoomListener;
	private IMapListener listener;

	/**
	 * Set in onSurfaceChanged and read every frame, so onDrawFrame relies on a size change having
	 * happened first.
	 */
	private final float[] projectionMatrix = new float[16];
	private final float[] viewMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];
	private float cameraRotate = 90;
	/**
	 * Up direction of the camera built each frame; the default +y gives an unrotated view.
	 */
	private float[] lookAtUp = new float[] { 0f, 1f, 0f };

	public MapGlRenderer(Context context, ISetRenderMode setRenderMode,
			IMapReadyListener mapReadyListener, IZoomListener zoomListener) {
		this.context = context;
		this.setRenderMode = setRenderMode;
		this.mapReadyListener = mapReadyListener;
		this.zoomListener = zoomListener;
	}

	public void setListener(IMapListener listener) {
		// Kept even when there is no Map yet, so onSurfaceCreated can hand it to the Map it
		// creates later.
		this.listener = listener;
		if (map != null)
			map.setListener(listener);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(1f, 1f, 1f, 1f);
		// A later surface creation keeps the existing Map and its state; only the clear colour is
		// set again and onMapReady is not called a second time.
		if (map != null)
			return;
		map = new Map(context, DEFAULT_ZOOM_LEVEL, setRenderMode, zoomListener);
		if (listener != null)
			map.setListener(listener);
		mapReadyListener.onMapReady(map);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Near 1 and far 10 bracket the camera at z=3 looking at z=0, so the map plane lies 3
		// units away, inside the clip range.
		GLES20.glViewport(0, 0, width, height);
		// Centred on the view with y up: the map's minimum corner is (-w/2, h/2) in its terms.
		Matrix.orthoM(projectionMatrix, 0, -width / 2f, width / 2f, -height / 2f, height / 2f, 1f, 10f);
		// Width and height are set together while holding the Map's monitor.
		synchronized (map) {
			map.setMapWidth(width);
			map.setMapHeight(height);
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		Matrix.setLookAtM(viewMatrix, 0, 0f, 0f, 3f, 0f, 0f, 0f, lookAtUp[0], lookAtUp[1], lookAtUp[2]);
		Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
		map.draw(mvpMatrix);
		// With nothing animating, RENDERMODE_WHEN_DIRTY stops continuous drawing until a render is
		// requested again.
		if (map.isNoAnimation())
			setRenderMode.setRenderModeWhenNoAnimation(GLSurfaceView.RENDERMODE_WHEN_DIRTY,
					"NO ANIMATION");
	}

	/**
	 * Asks for one frame through the callback, which is how the map redraws once in when-dirty
	 * mode.
	 */
	public void requestRenderOnce() {
		setRenderMode.requestRenderOnce();
	}

	public float getCameraRotate() {
		return cameraRotate;
	}

	public void setCameraRotate(float cameraRotate) {
		this.cameraRotate = cameraRotate;
	}

	public void setLookAtUp(float x, float y, float z) {
		lookAtUp = new float[] { x, y, z };
	}

}
