/*
 * Tests the SDK's match run end to end. Each test serves regions from a local DataServer and
 * starts the SDK or another trigger through LocationExample.locate, with a fix some meters north
 * of the store. It then reads the notifications shown, the broadcasts sent or the services
 * started. Helpers wrap the triggers as Runnables, collect and clear shown notifications, filter
 * broadcasts by action, and declare and run app services for the filter and geotrigger hooks.
 * Location is enabled before each test, and the server that serve stores is stopped after it.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.LocationExample.locate;
import static com.calravik.retail.android.LocationExample.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.calravik.retail.android.internal.util.ActionNameBuilder;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.nearby.messages.BeaconMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import server.DataServer;

/**
 * The match run, from the SDK's entry to the notification shown, against the stand-in server:
 * Plot.start (whose first start runs a forced match), a session update, the refresh job and a
 * beacon sighting start the runs. Regions and fixes are placed in meters north of the store.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchRunTest {
	/**
	 * Shared with ListsTest. Regions use it as their beacon uuid, and a sighting must carry the
	 * same value to match.
	 */
	static final String BEACON = "5a4bcfce-174e-4bac-a814-092e77f6b7e5";

	private DataServer server;

	@Before
	public void enableLocation() {
		LocationExample.enableLocation();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** The configuration an app passes on, with the server serving these regions. */
	private PlotConfiguration serve(String... regions) throws Exception {
		server = LocationExample.serve(regions);
		return LocationExample.configure(server);
	}

	/** Plot.start, as the config hook calls it; the first start runs a forced match. */
	static Runnable start(PlotConfiguration config) {
		// Returned as a Runnable so locate can run it after settling and then answer its location
		// request.
		return () -> Plot.start(SdkTest.app(), config, false, false);
	}

	/**
	 * Both triggers are delivered as intents through SdkTest.send; REFRESH_JOB carries the job tag
	 * of the refresh job.
	 */
	private static final Runnable SESSION_UPDATE = () -> SdkTest.send(SdkTest.intent("com.calravik.internal.foreground_update"));
	static final Runnable REFRESH_JOB = () -> SdkTest.send(SdkTest.intent("com.calravik.job-trigger").putExtra("job-tag", "Plot-Refresh"));

	static NotificationManager notificationManager() {
		return (NotificationManager) SdkTest.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The texts of the notifications showing, and clears them, so that each check sees only the new. */
	static List<String> shown() {
		List<String> texts = new ArrayList<>();
		for (Notification notification : shadowOf(notificationManager()).getAllNotifications()) {
			texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		// Cancelling keeps the notifications of one check out of the next.
		notificationManager().cancelAll();
		return texts;
	}

	private static List<String> list(String... texts) {
		return Arrays.asList(texts);
	}

	/** The broadcasts sent with this action, oldest first. */
	static List<Intent> broadcasts(String action) {
		List<Intent> sent = new ArrayList<>();
		for (Intent intent : shadowOf(SdkTest.app()).getBroadcastIntents()) {
			// The shadow records broadcasts of every action, so they are filtered here, oldest
			// first, leaving the caller to pick the newest.
			if (action.equals(intent.getAction())) {
				sent.add(intent);
			}
		}
		return sent;
	}

	/** Asks the SDK with this action and returns its answer, the last broadcast of the response action. */
	static Intent ask(Intent request, String responseAction) {
		SdkTest.send(request);
		List<Intent> responses = broadcasts(responseAction);
		// Throws if the SDK sent no broadcast with the response action.
		return responses.get(responses.size() - 1);
	}

	/** Declares the app's service for the SDK's base action, as an app's manifest does. */
	static void declare(Class<? extends Service> service, String base) throws Exception {
		ComponentName component = new ComponentName(SdkTest.app(), service);
		// Adds the service and its filter to the package manager, so the SDK's lookup of the built
		// action finds it.
		shadowOf(SdkTest.app().getPackageManager()).addServiceIfNotPresent(component);
		shadowOf(SdkTest.app().getPackageManager()).addIntentFilterForService(component,
				new IntentFilter(ActionNameBuilder.build(SdkTest.app(), base)));
	}

	/** Runs the service the SDK started, as Android would. */
	static void runStartedService(Class<? extends Service> service) {
		// Takes the next started service, so repeated calls run the starts in order; the class
		// check fails if the SDK started a different service first.
		Intent started = shadowOf(SdkTest.app()).getNextStartedService();
		assertEquals(service.getName(), started.getComponent().getClassName());
		// Robolectric does not run started services on its own, so the service is built with the
		// started intent and onStartCommand is called directly. Settling lets the broadcast the
		// service sends be handled.
		Robolectric.buildService(service, started).create().startCommand(0, 1);
		SdkTest.settle();
	}

	/**
	 * The app's notification filter: it keeps the notifications whose message starts with "Keep",
	 * and puts those without a message, which the SDK excludes, ahead of them.
	 */
	public static final class FilterService extends Service {
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			ArrayList<FilterableNotification> all = intent.getParcelableArrayListExtra("notifications");
			ArrayList<FilterableNotification> kept = new ArrayList<>();
			for (FilterableNotification notification : all) {
				// Empty messages are inserted at the front, so later ones land before earlier
				// ones. Messages that are neither empty nor start with Keep are dropped.
				if (notification.getMessage().isEmpty()) {
					kept.add(0, notification);
				} else if (notification.getMessage().startsWith("Keep")) {
					kept.add(notification);
				}
			}
			// Addressed explicitly to PlotBroadcastHandler, it carries the extras the service was
			// started with plus the selected list and the full list.
			sendBroadcast(new Intent("com.calravik.internal.showNotifications", null, this, PlotBroadcastHandler.class)
					.putExtras(intent).putParcelableArrayListExtra("notificationsSelected", kept)
					.putParcelableArrayListExtra("notificationsAll", all));
			return START_NOT_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	/** The app's geotrigger handler: it handles every geotrigger. */
	public static final class GeotriggerService extends Service {
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			ArrayList<Geotrigger> all = intent.getParcelableArrayListExtra("geotriggers");
			// Every geotrigger received is returned both as handled and as the full list.
			sendBroadcast(new Intent("com.calravik.internal.markGeotriggersHandled", null, this, PlotBroadcastHandler.class)
					.putExtras(intent).putParcelableArrayListExtra("geotriggersHandled", all)
					.putParcelableArrayListExtra("geotriggersAll", all));
			return START_NOT_STICKY;
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	@Test
	public void aForcedMatchShowsTheNotificationOfTheRegionTheDeviceIsIn() throws Exception {
		PlotConfiguration config = serve(region("store", 0, 100, "'message':'Welcome'"));
		config.notificationChannelName = "Offers";
		config.smallIcon = android.R.drawable.ic_dialog_info;
		config.accentColor = 0xff336699;

		// At 1000 m north the device is outside the 100 m store region, so the first forced match
		// shows nothing.
		locate(start(config), 1000, 20);
		assertEquals(list(), shown());

		// 50 m north is inside the 100 m radius, so the session update's match sends Welcome with
		// the configured channel, icon and color.
		locate(SESSION_UPDATE, 50, 20);
		Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
		assertEquals("Offers", notificationManager().getNotificationChannel(notification.getChannelId()).getName());
		assertEquals(android.R.drawable.ic_dialog_info, notification.getSmallIcon().getResId());
		assertEquals(0xff336699, notification.color);
		assertEquals(list("Welcome"), shown());
		SentNotification sent = broadcasts(ActionNameBuilder.build(SdkTest.app(), "plot.SentNotification")).get(0)
				.getParcelableExtra("notification");
		assertEquals("store", sent.getId());
	}

	@Test
	public void aSecondMatchInTheCooldownShowsNone() throws Exception {
		// The cooldown lasts an hour and is keyed by the region's id.
		locate(start(serve(region("store", 0, 100, "'message':'Welcome','cooldowns':[{'id':'store','seconds':3600}]"))), 0, 20);
		assertEquals(list("Welcome"), shown());

		// At 10 m the device is still inside the region, but the cooldown blocks a second
		// notification.
		locate(REFRESH_JOB, 10, 20);
		assertEquals(list(), shown());
	}

	@Test
	public void theAppsFilterDecidesWhichNotificationsShow() throws Exception {
		declare(FilterService.class, "plot.FilterNotifications");
		locate(start(serve(region("coffee", 0, 100, "'message':'Keep: coffee'"), region("tea", 0, 100, "'message':'Drop: tea'"),
				region("blank", 0, 100, ""))), 0, 20);
		// Nothing shows before the filter answers, because the SDK hands the matches to the
		// declared service first.
		assertEquals(list(), shown());

		runStartedService(FilterService.class);
		// coffee passes and tea is dropped. blank has no message, so the SDK excludes it even
		// though the filter put it first.
		assertEquals(list("Keep: coffee"), shown());
	}

	@Test
	public void aGeotriggerReachesTheAppsHandlerAndIsMarkedHandled() throws Exception {
		declare(GeotriggerService.class, "plot.HandleGeotriggers");
		locate(start(serve(region("entrance", 0, 100, "'name':'Entrance','isGeotrigger':true"))), 0, 20);
		runStartedService(GeotriggerService.class);

		ArrayList<SentNotification> handled = ask(SdkTest.intent("com.calravik.internal.list_sent_geotriggers"),
				"com.calravik.internal.list_sent_geotriggers_response").getParcelableArrayListExtra("value");
		assertEquals("entrance", handled.get(0).getId());
		// The handler marked the geotrigger handled, so its opened date is set.
		assertTrue(handled.get(0).getDateOpened() > 0);
		// A geotrigger shows no notification.
		assertEquals(list(), shown());
	}

	@Test
	public void aBeaconSightingShowsItsRegionsNotification() throws Exception {
		// The beacon's region is far from the device, so only the sighting can match it.
		locate(start(serve(region("door", 5000, 10, "'type':'beacon','uuid':'" + BEACON + "','major':1,'minor':2,'message':'At the door'"))), 0, 20);
		assertEquals(list(), shown());

		// A sighting with uuid BEACON, major 1 and minor 2 matches the door region, although the
		// region is 5 km from the fix.
		locate(() -> BeaconMessages.deliver(SdkTest.app(), UUID.fromString(BEACON), 1, 2, true), 0, 20);
		assertEquals(list("At the door"), shown());
	}

	/**
	 * Entry padding is a tenth of the radius, at least 50 m; a region the device is in is left
	 * once it is beyond the exit padding, which rises to the fix's accuracy when that is worse than
	 * 200 m. The match checks the exit trigger of beacon regions only (findUnmatchedBeacons), so the
	 * exit region is one.
	 */
	@Test
	public void entryAndExitPadding() throws Exception {
		// Both radii are 200 m, so the entry padding is 50 m: a tenth is 20 m, raised to the 50 m
		// floor. The first fix at 260 m is beyond 250 m, so enter does not match.
		locate(start(serve(region("enter", 0, 200, "'message':'Entered','cooldowns':[{'id':'enter','seconds':3600}]"),
				region("exit", 0, 200, "'type':'beacon','uuid':'" + BEACON + "','trigger':'exit','message':'Left'"))), 260, 20);
		assertEquals(list(), shown());

		// At 240 m the device is within 250 m, so enter sends; the device now also counts as
		// inside exit.
		locate(REFRESH_JOB, 240, 20);
		assertEquals(list("Entered"), shown());

		// An accuracy of 300 m, worse than 200 m, raises the exit padding to 300 m, so at 260 m
		// the device still counts as inside exit. enter is held by its cooldown.
		locate(REFRESH_JOB, 260, 300);
		assertEquals(list(), shown());

		// With 20 m accuracy, 260 m is beyond exit's padding, so Left shows.
		locate(REFRESH_JOB, 260, 20);
		assertEquals(list("Left"), shown());
	}

	/**
	 * An expanded region the device is not in is monitored 10% wider, at least 50 m and at most
	 * 250 m, for its exit only.
	 */
	@Test
	public void expandedRegionsAreMonitoredWiderForTheirExit() throws Exception {
		// The far region keeps the loaded area around the device wide, so that only the mall's geofence is crossed.
		locate(start(serve(region("mall", 0, 1000, "'expanded':true,'message':'Mall'"), region("far", 3000, 100, "'message':'Far'"))), 1500, 20);
		// The mall is widened by 10% of 1000 m, which is 100 m and within the 50 to 250 m bounds,
		// so its exit fence lies at 1100 m.
		String trigger = "plot.GeofenceIntentHandler.geofenceTrigger";
		// The geofences must be registered before the device moves, or the fixes below would cross
		// nothing.
		LocationExample.awaitGeofences();

		// 1050 m is inside the 1100 m fence, so no transition is broadcast.
		shadowOf(LocationExample.gps()).simulateLocation(LocationExample.fix(1050, 20));
		SdkTest.settle();
		assertEquals(0, broadcasts(trigger).size());

		// 1150 m crosses the fence. The crossing starts a match of its own, so the trigger is the
		// fix itself, and locate answers that match at the same place.
		locate(() -> shadowOf(LocationExample.gps()).simulateLocation(LocationExample.fix(1150, 20)), 1150, 20);
		GeofencingEvent exit = GeofencingEvent.fromIntent(broadcasts(trigger).get(0));
		assertEquals(Geofence.GEOFENCE_TRANSITION_EXIT, exit.getGeofenceTransition());
		assertEquals("mall", exit.getTriggeringGeofences().get(0).getRequestId());
		// Only one trigger is broadcast, because the far region's fence at 3000 m was not crossed.
		assertEquals(1, broadcasts(trigger).size());
	}

	/** A match considers the 100 regions nearest to the device. */
	@Test
	public void onlyTheNearestRegionsMatch() throws Exception {
		// 101 regions lie 2 m apart with 1000 m radii, so the device at 0 is inside all of them;
		// r100, at 200 m, is the farthest.
		String[] regions = new String[101];
		for (int i = 0; i < regions.length; i++) {
			regions[i] = region("r" + i, 2 * i, 1000, "'message':'r" + i + "'");
		}
		locate(start(serve(regions)), 0, 20);

		List<String> ids = ListsTest.list("com.calravik.internal.list_sent_notifications");
		assertEquals(100, ids.size());
		assertTrue(ids.contains("r99"));
		assertTrue(!ids.contains("r100"));
	}

	/** A region with a dwell sends once the device has stayed in it that long; leaving starts it over. */
	@Test
	public void aDwellSendsOnceItIsDue() throws Exception {
		// The dwell is one second, so the first match records the entry without sending.
		locate(start(serve(region("lounge", 0, 100, "'dwell':1,'message':'Stayed'"))), 0, 20);
		assertEquals(list(), shown());
		awaitDwell();

		// 400 m is outside the 100 m region, which restarts the dwell; returning to 0 starts it
		// again, so nothing shows yet.
		locate(REFRESH_JOB, 400, 20);
		locate(REFRESH_JOB, 0, 20);
		assertEquals(list(), shown());
		awaitDwell();

		locate(REFRESH_JOB, 0, 20);
		assertEquals(list("Stayed"), shown());
	}

	/** Waits out the region's dwell of one second from the match just run. */
	static void awaitDwell() {
		// Counts one second from this call by wall clock, and the match before the call has
		// already started the dwell.
		final long due = System.currentTimeMillis() + 1000;
		SdkTest.await("the dwell is due", () -> System.currentTimeMillis() >= due);
	}
}
