/*
 * serve builds each service by hand and registers its binder, so a bind from the SDK reaches that
 * instance, whose shadow then reports its foreground notification and stop state. Work starts
 * either from a data update after a location fix, or directly through the ProcessManager kept in
 * the SDK graph's handlers.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.LocationExample.locate;
import static com.calravik.retail.android.LocationExample.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;

import com.belrevel.esave.MainActivity;
import com.calravik.retail.android.internal.notifications.ProcessHandle;
import com.calravik.retail.android.internal.notifications.ProcessManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.DataServer;

/**
 * The SDK's foreground services, BackgroundProcessingService under the background
 * notification and EmulatorTestingService under the emulator testing one with its loop.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

	/** Android creates the service when the SDK binds to it; the app may run foreground services. */
	private static <T extends Service> T serve(Class<T> type) {
		// The permission is granted before the service exists; the last test shows that nothing
		// starts without it.
		shadowOf(SdkTest.app()).grantPermissions(Manifest.permission.FOREGROUND_SERVICE);
		T service = Robolectric.buildService(type).create().get();
		// Any bind to this component now gets this instance's binder.
		shadowOf(SdkTest.app()).setComponentNameAndServiceForBindService(new ComponentName(SdkTest.app(), type), service.onBind(null));
		return service;
	}

	private static ProcessManager processes() {
		// The cast relies on that key holding the ProcessManager.
		return (ProcessManager) SdkTest.graph().handlers.get("com.calravik.close-background");
	}

	private static String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void aDataUpdateInTheBackgroundShowsTheBackgroundNotificationWhileItRuns() throws Exception {
		LocationExample.enableLocation();
		BackgroundProcessingService service = serve(BackgroundProcessingService.class);
		DataServer server = LocationExample.serve(region("store", 0, 100, "'message':'Welcome'"));
		PlotConfiguration config = LocationExample.configure(server);
		locate(MatchRunTest.start(config), 0, 20);
		// The update has run by now, and the server is stopped before checking that the service
		// left the foreground.
		server.stop();
		assertEquals(BackgroundProcessingService.class.getName(), shadowOf(SdkTest.app()).getNextStartedService().getComponent().getClassName());
		// 10002 is the background notification's id, and 10001 the emulator testing one's.
		assertEquals(10002, shadowOf(service).getLastForegroundNotificationId());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	/** A process still running, as while a data update waits for the network, ends when its notification is tapped. */
	@Test
	public void aBackgroundProcessShowsItsNotificationUntilItIsClosedWhichOpensTheApp() throws Exception {
		BackgroundProcessingService service = serve(BackgroundProcessingService.class);
		processes().startBackgroundProcess("Updating offers");
		SdkTest.settle();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Updating offers", title(notification));
		// The process is still open, so the service keeps running until the tap.
		assertTrue(!shadowOf(service).isStoppedBySelf());

		// Tapping the notification closes the process, stops the service and opens MainActivity.
		notification.contentIntent.send();
		SdkTest.settle();
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(MainActivity.class.getName(), shadowOf(SdkTest.app()).getNextStartedActivity().getComponent().getClassName());
	}

	/** Two processes at once share the service, which stays in the foreground until both are released. */
	@Test
	public void theServiceStaysInTheForegroundUntilTheLastProcessIsReleased() {
		BackgroundProcessingService service = serve(BackgroundProcessingService.class);
		ProcessHandle first = processes().startBackgroundProcess("Updating offers");
		ProcessHandle second = processes().startBackgroundProcess("Updating offers");
		SdkTest.settle();
		first.release();
		// Releasing one of the two processes leaves the service in the foreground.
		assertTrue(!shadowOf(service).isForegroundStopped() && !shadowOf(service).isStoppedBySelf());

		second.release();
		assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
	}

	/** No foreground service without its permission, nor while the app is in the foreground. */
	@Test
	public void noBackgroundProcessWithoutPermissionOrInTheForeground() {
		processes().startBackgroundProcess("Updating offers");
		// serve has not run yet, so the permission is missing and no service starts.
		assertNull(shadowOf(SdkTest.app()).getNextStartedService());

		serve(BackgroundProcessingService.class);
		// A resumed activity puts the app in the foreground, so even with the permission no
		// service starts.
		Robolectric.buildActivity(Activity.class).setup();
		processes().startBackgroundProcess("Updating offers");
		assertNull(shadowOf(SdkTest.app()).getNextStartedService());
	}

	@Test
	public void emulatorTestingUpdatesEveryFiveSecondsWhileItIsOn() throws Exception {
		LocationExample.enableLocation();
		EmulatorTestingService service = serve(EmulatorTestingService.class);
		DataServer server = LocationExample.serve(region("store", 0, 100, "'message':'Welcome'"));
		PlotConfiguration config = LocationExample.configure(server);
		// Emulator testing puts the service in the foreground under its own notification, which is
		// checked below.
		config.emulatorTesting = true;
		config.showStickyNotification = "NEVER";
		locate(MatchRunTest.start(config), 0, 20);
		assertEquals(10001, shadowOf(service).getLastForegroundNotificationId());
		assertEquals("Emulator testing", title(shadowOf(service).getLastForegroundNotification()));

		// The loop's next update runs a forced match, which asks for a location.
		locate(() -> { }, 0, 20);

		// Restarting with emulator testing off ends the loop.
		config.emulatorTesting = false;
		Plot.start(SdkTest.app(), config, false, false);
		// 10500 ms covers two 5000 ms turns with 500 ms to spare.
		final long quiet = System.currentTimeMillis() + 10500;
		SdkTest.await("two turns of the loop have passed", () -> System.currentTimeMillis() >= quiet);
		// No location request is waiting, so the loop asked for none after it was turned off.
		assertEquals(0, LocationExample.waiting());
		server.stop();
	}
}
