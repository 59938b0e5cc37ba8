/*
 * Builds an Activity with a MapGLSurfaceView as its content, optionally restores saved view state,
 * and installs a dynamic-proxy IMapListener that appends each call as its name followed by its
 * arguments. Device.createSurface then drives the renderer, so map is the renderer's Map. Tests
 * read calls through last and drive time with frames, framesUntil or await; the waits give up
 * after 10 s without failing, so the caller asserts afterwards.
 */
package com.synera.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;

import com.synera.example.Device;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * A map view in an Activity, its surface created by the device as the GL thread would, and an
 * IMapListener that records its calls.
 */
class MapFixture {

	final Activity activity;
	final MapGLSurfaceView view;
	final Map map;
	/**
	 * Set by the onMapReady override, so a test can check that the Map reported is the renderer's.
	 */
	Map readyMap;
	/** Each call to the listener: its name followed by its arguments. */
	final List<Object[]> calls = new ArrayList<Object[]>();

	MapFixture() {
		this(null);
	}

	/** @param savedState the views' saved states, restored before the surface is created */
	MapFixture(SparseArray<Parcelable> savedState) {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new MapGLSurfaceView(activity) {
			@Override
			public void onMapReady(Map map) {
				readyMap = map;
				super.onMapReady(map);
			}
		};
		// A view needs an id for its state to be saved and restored.
		view.setId(1);
		activity.setContentView(view);
		// Runs pending main-thread work so the view is laid out and has a size before its surface
		// is made.
		shadowOf(Looper.getMainLooper()).idle();
		if (savedState != null)
			view.restoreHierarchyState(savedState);
		view.setListener((IMapListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IMapListener.class }, (proxy, method, args) -> {
					synchronized (calls) {
						List<Object> call = new ArrayList<Object>();
						call.add(method.getName());
						// A proxy gets null args for a method without parameters, so only the name
						// is recorded.
						if (args != null)
							call.addAll(Arrays.asList(args));
						calls.add(call.toArray());
					}
					// Every listener method gets null back.
					return null;
				}));
		Device.createSurface(view);
		map = view.renderer.map;
	}

	/** The last call to the listener method of that name, or null. */
	Object[] last(String name) {
		synchronized (calls) {
			// Scans from the end so the newest call of that name wins.
			for (int i = calls.size() - 1; i >= 0; i--)
				if (calls.get(i)[0].equals(name))
					return calls.get(i);
		}
		return null;
	}

	void frames(long millis) throws InterruptedException {
		Device.drawFrames(view, millis);
	}

	/** Draws frames until done, for 10 s at most. */
	void framesUntil(BooleanSupplier done) throws InterruptedException {
		// One pass of frames at a time until done or 10 s pass.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			Device.drawFrames(view, 0);
	}

	/** Waits until done, for 10 s at most. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end;)
			Thread.sleep(10);
	}

}
