/*
 * Base class for tests that run the app against a stub server on port 18089, the port named in the
 * app's settings. The server starts once per class, retrying while the port is still taken, and
 * stops after the class. A subclass that replaces the shared field must leave a running server in
 * it. After each test the process-wide Volley queue is stopped and its singleton cleared. waitFor
 * lets tests wait for asynchronous answers, and tap, findDifferences and finishRound drive the
 * game screen through real touch events.
 */
package com.zendanor.ftdiva1;

import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.brirelin.common.rest.RestProviderVolley;
import com.zendanor.ftdiva1.levelpack.storage.LevelItem;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * Base of the tests that run the app: the stand-in server answers on the address the app's settings name.
 */
public abstract class ServerTest {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// the port is the app's setting; another run on this machine may hold it for a while
		for (int attempt = 0; ; attempt++) {
			try {
				server = StubServer.start(18089);
				return;
			} catch (java.net.BindException e) {
				if (attempt >= 120) throw e;
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Each test is a new process: the app's request queue (a process-wide singleton) would otherwise outlive the
	 * test, and a request whose answer the ended test never delivered would hold back every later request for the
	 * same URL (Volley waits for the one in flight).
	 */
	@After
	public void dropRequestQueue() {
		RestProviderVolley provider = RestProviderVolley.getInstance();
		if (provider != null) {
			((RequestQueue) ReflectionHelpers.getField(provider, "mRequestQueue")).stop();
			// Clearing the static instance makes the next getInstance build a fresh queue.
			// Stopping the old queue first halts its worker threads.
			ReflectionHelpers.setStaticField(RestProviderVolley.class, "instance", null);
		}
	}

	/** Idles the main looper (delivering the stand-in server's answers) until the condition holds; fails after 20 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked first, so one that already holds returns without waiting.
		// Otherwise each round idles the main looper and sleeps 20 ms, and the call fails with
		// "timed out" once 20 s have passed.
		for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
		// One more idle after the condition holds, so tasks posted along with the change run
		// before the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	/** A single tap on a pane of the game screen at a point of the level's picture, through the pane's touch handling. */
	static void tap(FTDActivity a, ImageView pane, float x, float y) {
		// The left pane, bgImage, uses attacher; any other pane uses attacher2. The display rect
		// is where the picture is drawn on screen at its current zoom.
		RectF r = (pane == a.bgImage ? a.attacher : a.attacher2).getDisplayRect();
		// Scales picture coordinates into the display rect. For a 1000-wide image drawn from left
		// 40 with width 500, x 200 lands at 40 + 200/1000*500 = 140.
		float px = r.left + x / a.getImageWidth() * r.width(), py = r.top + y / a.getImageHeight() * r.height();
		long t = SystemClock.uptimeMillis();
		pane.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
		// The up event comes 20 ms after the down at the same point. Idling 400 ms of looper time
		// runs whatever the touch handling posted with a delay.
		pane.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, px, py, 0));
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	/** Waits until the game screen plays its round, then taps every difference on the left picture. */
	static void finishRound(final FTDActivity a) throws Exception {
		findDifferences(a, Integer.MAX_VALUE);
	}

	/** Waits until the game screen plays its round, then taps its first differences (at most count) on the left picture. */
	static void findDifferences(final FTDActivity a, int count) throws Exception {
		// The status text is filled once the round is playing. Only then do getRound and its level
		// items describe the round on screen.
		waitFor(() -> ((TextView) a.findViewById(R.id.change_status_txt)).length() > 0);
		List<LevelItem> items = a.getRound().getLevel().getItems();
		// Taps at each item's stored coordinates. The count is capped at the number of items, so
		// Integer.MAX_VALUE taps every one.
		for (LevelItem item : items.subList(0, Math.min(count, items.size()))) tap(a, a.bgImage, item.getX(), item.getY());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
