package com.velnono.decorationgallery;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.velnono.decorationgallery.net.HttpApi;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import com.sun.net.httpserver.HttpServer;

import galleryserver.GalleryServer;

/** Starts the server replacement in-process and waits for answers that arrive on the main looper. */
public class ServerHelper {

	private static GalleryServer server;

	/**
	 * One server per JVM, on a free loopback port; points HttpApi at it. Each test has its own app and
	 * database, so ORMLite's shared helper of an earlier test is dropped (the app never releases it).
	 */
	public static synchronized GalleryServer start() {
		// An earlier test's app holds ORMLite's shared helper and never releases it; clearing it
		// lets this test's app open its own database.
		OpenHelperManager.setHelper(null);
		if (server == null) {
			// Port 0 lets the system pick a free port. The server is kept for the whole JVM, so
			// accounts made by earlier tests are still there.
			server = GalleryServer.start(0);
		}
		HttpApi.SERVER = server.baseUrl();
		return server;
	}

	/** Points HttpApi at a loopback server that answers each call with the body for its path (start() points it back). */
	public static HttpServer answer(Function<String, String> bodyForPath) throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			byte[] b = bodyForPath.apply(ex.getRequestURI().getPath()).getBytes("UTF-8");
			// An empty body gives length 0, which this server sends chunked; the client still gets
			// an empty answer.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		s.start();
		// The caller must stop the returned server. A later start() points HttpApi back at
		// GalleryServer.
		HttpApi.SERVER = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
		return s;
	}

	/** Idles the main looper until cond holds; fails after about 10 s. */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Delivers callbacks that background threads posted to the main looper, so cond sees
			// their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// The deadline is checked after cond, so a condition met at the last moment still
			// passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			sleep(20);
		}
	}

	/** Idles the main looper and lets background work run for a short fixed while. */
	public static void settle() {
		// 25 rounds of 20 ms give background work about half a second of real time.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
		// Delivers what was posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger from y = from to y = to on v, in four moves. */
	public static void drag(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
		for (int i = 1; i <= 4; i++) {
			// Even steps: from 300 to 20 gives y = 230, 160, 90 and 20.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, from + (to - from) * i / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, to, 0));
	}

	/** Scrolls list to its end and pulls its footer up. */
	public static void pullUp(AbsListView list) {
		settle();
		for (int i = 0; i < 100; i++) {
			// 100 × 100 px is taken to be enough to reach the end of the list.
			list.scrollListBy(100);
		}
		// The drag goes to the list's parent, the view that owns the footer. It moves up, from y
		// 300 to y 20.
		drag((View) list.getParent(), 300, 20);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
