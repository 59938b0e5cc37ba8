/*
 * Drives a MapGLSurfaceView under Robolectric by calling its renderer's surface and frame
 * callbacks directly and by dispatching synthetic MotionEvents, and runs a separate MapServices
 * Java process that the JVM then uses as its HTTP proxy. startStandIn must run before any map work
 * that goes to the network, so that http.proxyHost and http.proxyPort are already set. Its pump
 * thread adds each line the process prints after the first to requests. createSurface must come
 * before drawFrames, because the frames draw at the size it passes. Each gesture builds all of its
 * events from one down time read from SystemClock, so the offsets between events are the elapsed
 * times the view sees.
 */
package com.synera.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.synera.api.MapGLSurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the device's part under Robolectric, which gives a GLSurfaceView no surface: the GL
 * thread's calls to the renderer and a finger's touch events. It also starts the stand-in for the
 * map's web services (stubs/MapServices.java) and points the JVM at it as its HTTP proxy.
 */
public final class Device {

	/** The requests that the stand-in has seen, one "GET <url>" line each. */
	public static final List<String> requests = new CopyOnWriteArrayList<String>();

	/**
	 * Null until startStandIn launches the process, and null again after stopStandIn; only the two
	 * synchronized methods read or write it, so the class lock guards it.
	 */
	private static Process standIn;

	private Device() {
	}

	/**
	 * A second call skips the launch and returns the port already stored in http.proxyPort. The
	 * process gets port argument "0", and its first output line must announce it; the port is the
	 * text after the last space, so "MapServices listening on 41234" gives 41234.
	 */
	public static synchronized int startStandIn() throws IOException {
		if (standIn == null) {
			// Uses the java launcher of the running JVM, which can run a single source file
			// directly.
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			// redirectErrorStream merges stderr into stdout, so error text also reaches the
			// first-line check and, later, requests.
			standIn = new ProcessBuilder(java, "stubs/MapServices.java", "0").redirectErrorStream(true).start();
			// Ends the child process if the JVM exits without stopStandIn being called.
			Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
			final BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
			// Blocks until the child prints its first line; null means it exited without printing
			// anything.
			String first = out.readLine();
			if (first == null || !first.startsWith("MapServices listening on "))
				throw new IOException("The stand-in did not start: " + first);
			// These system properties send HttpURLConnection traffic for http URLs, such as
			// Layer's tile downloads and key check, through the child process.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", first.substring(first.lastIndexOf(' ') + 1));
			// Drains the rest of the output into requests, so the child never blocks on a full
			// pipe. It is a daemon, so the JVM can exit while it is still reading.
			Thread pump = new Thread(() -> {
				try {
					for (String line; (line = out.readLine()) != null;)
						requests.add(line);
				} catch (IOException e) {
					// the stand-in has stopped
				}
			});
			pump.setDaemon(true);
			pump.start();
		}
		// Read from the property rather than from a field, so repeated calls return the same port.
		return Integer.parseInt(System.getProperty("http.proxyPort"));
	}

	/**
	 * Waits for the process to exit so that its port is released; a later startStandIn launches a
	 * fresh process and sets a new proxy port.
	 */
	public static synchronized void stopStandIn() throws InterruptedException {
		if (standIn != null) {
			standIn.destroy();
			standIn.waitFor();
			standIn = null;
		}
	}

	/** The GL thread's start: the surface is created and sized as the view. */
	public static void createSurface(MapGLSurfaceView view) {
		// The GL10 and EGLConfig arguments are null because no GL context exists here; the surface
		// size comes from the view's layout.
		view.renderer.onSurfaceCreated(null, null);
		view.renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
	}

	/** Draws frames for about the given time, letting the main thread run between them. */
	public static void drawFrames(MapGLSurfaceView view, long millis) throws InterruptedException {
		// Wall-clock deadline. The body runs at least once, so a millis of 0 still draws one
		// frame.
		long end = System.currentTimeMillis() + millis;
		do {
			view.renderer.onDrawFrame(null);
			// Runs whatever the frame posted to Robolectric's paused main looper before the next
			// frame is drawn.
			shadowOf(Looper.getMainLooper()).idle();
			// About 15 ms per frame plus the frame's own cost, so 2000 ms gives somewhat fewer
			// than 130 frames.
			Thread.sleep(15);
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Moves the finger in ten equal steps, 100 ms apart. For a drag from (0, 0) to (100, 0), the
	 * moves land at x = 10, 20, … 100, at down+100 through down+1000.
	 */
	public static void drag(MapGLSurfaceView view, float x0, float y0, float x1, float y1) {
		long down = SystemClock.uptimeMillis();
		touch(view, down, down, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++)
			touch(view, down, down + i * 100, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		// the finger rests before it lifts, so that the drag does not fling
		touch(view, down, down + 1300, MotionEvent.ACTION_MOVE, x1, y1);
		// Same point as the resting move, so the last two events carry no motion.
		touch(view, down, down + 1310, MotionEvent.ACTION_UP, x1, y1);
	}

	/**
	 * The up comes 50 ms after the down. The main looper then advances 400 ms of fake time, so any
	 * delayed work the view posted in that window runs before the method returns.
	 */
	public static void tap(MapGLSurfaceView view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(view, down, down, MotionEvent.ACTION_DOWN, x, y);
		touch(view, down, down + 50, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/**
	 * The looper advances 1000 ms of fake time while the finger is still down, so delayed work
	 * posted on the down runs before the up arrives at down+1000.
	 */
	public static void longPress(MapGLSurfaceView view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(view, down, down, MotionEvent.ACTION_DOWN, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(view, down, down + 1000, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Two down/up pairs, each with its own down time. The second down comes 150 ms after the first
	 * and 100 ms after the first up. The looper is not advanced here, so the caller must draw
	 * frames or idle it to let delayed work run.
	 */
	public static void doubleTap(MapGLSurfaceView view, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(view, down, down, MotionEvent.ACTION_DOWN, x, y);
		touch(view, down, down + 50, MotionEvent.ACTION_UP, x, y);
		touch(view, down + 150, down + 150, MotionEvent.ACTION_DOWN, x, y);
		touch(view, down + 150, down + 200, MotionEvent.ACTION_UP, x, y);
	}

	/** Two fingers about (x, y) moving from the given spacing to another. */
	public static void pinch(MapGLSurfaceView view, float x, float y, float fromSpacing, float toSpacing) {
		// The first finger goes down alone at the left point, x - fromSpacing/2. The second finger
		// then joins at the right.
		long down = SystemClock.uptimeMillis();
		touch(view, down, down, MotionEvent.ACTION_DOWN, x - fromSpacing / 2, y);
		// The pointer index 1 goes into the bits above ACTION_POINTER_INDEX_SHIFT, so the action
		// names the second finger.
		int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch2(view, down, down + 10, pointerDown, x, y, fromSpacing);
		// Twenty moves, 30 ms apart, step the spacing evenly. A pinch from 80 to 300 gives
		// spacings of 91, 102, … 300 px.
		for (int i = 1; i <= 20; i++)
			touch2(view, down, down + 10 + i * 30, MotionEvent.ACTION_MOVE, x, y,
					fromSpacing + (toSpacing - fromSpacing) * i / 20);
		// The second finger lifts first. The first finger then lifts alone, at its final left
		// position x - toSpacing/2.
		int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch2(view, down, down + 700, pointerUp, x, y, toSpacing);
		touch(view, down, down + 710, MotionEvent.ACTION_UP, x - toSpacing / 2, y);
	}

	private static void touch(MapGLSurfaceView view, long down, long time, int action, float x, float y) {
		// The event comes from the platform pool with metaState 0 and goes back to it through
		// recycle once dispatch returns.
		MotionEvent e = MotionEvent.obtain(down, time, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Builds a two-pointer event with ids 0 and 1, centred on (x, y) and spacing apart. Pointer 0
	 * sits at x - spacing/2 and pointer 1 at x + spacing/2; for example, x 200 and spacing 80 give
	 * 160 and 240.
	 */
	private static void touch2(MapGLSurfaceView view, long down, long time, int action, float x, float y,
			float spacing) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + (i == 0 ? -spacing : spacing) / 2;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// After the coords come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
		// edgeFlags 0, source 0 and flags 0.
		MotionEvent e = MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}

}
