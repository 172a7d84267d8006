/*
 * Shared helpers that make the SDK's asynchronous work predictable enough to assert on. settle
 * alternates running the Robolectric main looper with a round trip through the graph's
 * stateSettings worker, until the main looper has nothing due. await repeats settle, with short
 * pauses scheduled on that same worker, until a condition holds or TIMEOUT_MS has passed. graph
 * remembers the last graph it returned and shuts down that graph's worker when a new application
 * yields a new one.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calravik.retail.android.internal.DatabaseThread;
import com.calravik.retail.android.internal.PlotGraph;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the location SDK's tests. Each test has a new application, so PlotGraph.get
 * builds a new graph, with its own database and worker thread, for it. The worker of an earlier
 * test's graph is stopped when a later test first reaches its own graph, so a test awaits the
 * work it starts.
 */
public final class SdkTest {
	/** The longest the SDK waits on its own before a match (1000 ms, then 5000 ms), with room. */
	private static final long TIMEOUT_MS = 20000;

	private SdkTest() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * PlotGraph.get returns a different graph for each test's new application, so identity tells a
	 * new test from the current one.
	 */
	public static PlotGraph graph() {
		PlotGraph graph = PlotGraph.get(app());
		if (last != null && last != graph) {
			stop(last);
		}
		last = graph;
		return graph;
	}

	/**
	 * Static, so it carries from one test to the next in the same JVM; that is how the earlier
	 * graph is found.
	 */
	private static PlotGraph last;

	/** Ends an earlier test's worker, so its delayed work can't reach a later test. */
	private static void stop(PlotGraph graph) {
		try {
			// Reads the private executor field by reflection; renaming it turns every later test's
			// first graph call into an AssertionError.
			Field executor = DatabaseThread.class.getDeclaredField("executor");
			executor.setAccessible(true);
			((ExecutorService) executor.get(graph.stateSettings)).shutdownNow();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** An intent for PlotBroadcastHandler, as the SDK's own senders build it. */
	public static Intent intent(String action) {
		// The explicit component delivers the broadcast to PlotBroadcastHandler only.
		return new Intent(action, null, app(), PlotBroadcastHandler.class);
	}

	/** Sends the broadcast and waits for the work it starts right away. */
	public static void send(Intent intent) {
		app().sendBroadcast(intent);
		settle();
	}

	/**
	 * Runs the main looper and waits for a marker task on the worker thread, until the main looper
	 * has nothing left that is due. Delayed worker tasks are waited for with await.
	 */
	public static void settle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Work on the main looper can post to the worker and the reverse, so one pass is not
		// enough; the loop ends only when main has nothing due.
		do {
			main.idle();
			final CountDownLatch marker = new CountDownLatch(1);
			// The marker is queued behind the work already submitted, so its countdown shows the
			// worker has reached it.
			graph().stateSettings.execute(marker::countDown);
			try {
				// A marker still not run after TIMEOUT_MS fails the test instead of hanging it.
				assertTrue("the worker thread is stuck", marker.await(TIMEOUT_MS, TimeUnit.MILLISECONDS));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (!main.isIdle());
	}

	/** Settles until the condition holds, for work the worker runs after a delay. */
	public static void await(String what, BooleanSupplier condition) {
		// The deadline is taken before the first settle, so the settling time counts toward the
		// limit.
		long deadline = System.currentTimeMillis() + TIMEOUT_MS;
		settle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting until " + what);
			}
			final CountDownLatch tick = new CountDownLatch(1);
			// The 50 ms pause is scheduled on the worker itself, so work that is due in that time
			// runs first; then the loop settles again.
			graph().stateSettings.schedule(tick::countDown, 50);
			try {
				// The await result is ignored; a stalled worker is caught by the deadline check on
				// the next pass.
				tick.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			settle();
		}
	}
}
