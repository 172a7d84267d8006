/*
 * Checks two properties of the SDK's intent handlers under Robolectric. First, every concrete
 * IntentHandler class in the compiled output is reachable through the graph's action-to-handler
 * map under each action it declares. Second, the foreground update keeps its broadcast pending
 * until its delayed forced match has run. Both tests get the graph, send the broadcast and wait
 * through SdkTest.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.core.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Stream;

/** The rules the SDK's handlers rest on: routing by action, and the broadcast held while work goes on. */
@RunWith(RobolectricTestRunner.class)
public class PlotBroadcastHandlerTest {

	@Test
	public void everyIntentHandlerOfTheSdkIsRoutedItsActions() throws Exception {
		// The map goes from action string to handler instance, so one handler appears once for
		// each action it declares.
		Map<String, IntentHandler> handlers = SdkTest.graph().handlers;
		Path classes = Paths.get("target/classes");
		int found = 0;
		// Walks the build's compiled classes on disk, so the test needs the module compiled and
		// run from the module root.
		try (Stream<Path> files = Files.walk(classes.resolve("com/calravik"))) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String name = classes.relativize(file).toString();
				if (!name.endsWith(".class")) {
					continue;
				}
				// Drops the six characters of ".class" and turns the path into a class name;
				// "com/x/Foo$Bar.class" becomes "com.x.Foo$Bar". Passing false loads the class
				// without running its static initializers.
				Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
						IntentHandler.class.getClassLoader());
				// Only concrete implementations count, because interfaces and abstract bases are
				// never instantiated into the map.
				if (!IntentHandler.class.isAssignableFrom(type) || type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
					continue;
				}
				found++;
				// Any instance of the type in the map stands for the class; a class with no
				// instance fails with its name.
				IntentHandler handler = handlers.values().stream().filter(type::isInstance).findFirst()
						.orElseThrow(() -> new AssertionError(type + " gets no intents"));
				for (String action : handler.getActions()) {
					// assertSame compares identity, so each declared action must lead to this very
					// instance and not to another one of the same class.
					assertSame(action, handler, handlers.get(action));
				}
			}
		}
		// The floor catches a walk that finds no handlers at all, which would otherwise pass with
		// no assertion run.
		assertTrue(found >= 10);
	}

	@Test
	public void foregroundUpdateHoldsTheBroadcastUntilItsForcedMatchRan() throws Exception {
		final Settings settings = SdkTest.graph().settings;
		// Enabled, so the update goes on to force a match instead of returning early.
		settings.setEnabled(true);
		Intent update = SdkTest.intent("com.calravik.internal.foreground_update");
		SdkTest.send(update);

		// The receiver's original pending result is the one handed out for this broadcast; its
		// future is done once that result is finished.
		BroadcastReceiver receiver = shadowOf(SdkTest.app()).getReceiversForIntent(update).get(0);
		ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
		final Future<?> finished = result.getFuture();
		// The handler has returned; the forced match waits 5000 ms and holds the broadcast meanwhile.
		assertFalse(finished.isDone());
		// No match time yet shows the pending broadcast is waiting on the match, not left over
		// from one already run.
		assertFalse(settings.getLastMatchTime().isPresent());
		SdkTest.await("the forced match ran", () -> settings.getLastMatchTime().isPresent());
		SdkTest.await("the broadcast ended", finished::isDone);
		// The update's debug log is written only after its work ends, so it is awaited last.
		SdkTest.await("the update's debug log is closed", () -> !ReportsTest.events("debuglog_entry").isEmpty());
	}
}
