/*
 * Starts each trigger through the host's own entry point and follows it to a match run whose
 * notifications shown() lists. The triggers are geofence transitions, significant location change,
 * beacon sightings, scheduled tasks, pushes and token refresh. A test serves regions from a
 * DataServer, starts the SDK, and lets LocationExample.locate answer the location request of the
 * match run an action begins. broadcasts() keeps the SDK's internal broadcasts per action, so a
 * helper can tell new triggers from earlier ones by counting. The server is stopped after each
 * test.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.LocationExample.awaitGeofences;
import static com.calravik.retail.android.LocationExample.fix;
import static com.calravik.retail.android.LocationExample.gps;
import static com.calravik.retail.android.LocationExample.locate;
import static com.calravik.retail.android.LocationExample.region;
import static com.calravik.retail.android.MatchRunTest.BEACON;
import static com.calravik.retail.android.MatchRunTest.REFRESH_JOB;
import static com.calravik.retail.android.MatchRunTest.broadcasts;
import static com.calravik.retail.android.MatchRunTest.shown;
import static com.calravik.retail.android.MatchRunTest.start;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.util.Base64;

import com.calravik.retail.android.internal.core.Settings;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceRegistry;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.nearby.messages.BeaconMessages;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import server.DataServer;

/**
 * Each trigger, started as its host starts it (Play services' and Firebase's part
 * played through the stand-ins' host hooks), reaches the match run; then the rules they rest on.
 * Regions and fixes are placed in meters north of the store.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerTest {
	/**
	 * The action of the broadcasts that carry the geofence transitions.
	 */
	private static final String GEOFENCE_TRIGGER = "plot.GeofenceIntentHandler.geofenceTrigger";
	/**
	 * A JSON fragment with single quotes that turns a region into the beacon BEACON with major 1
	 * and minor 2.
	 */
	private static final String BEACON_FIELDS = "'type':'beacon','uuid':'" + BEACON + "','major':1,'minor':2,";
	/** The app's gcm_defaultSenderId, and its topic. */
	private static final String SENDER = "123456789012";
	/**
	 * The topic is the sender id with "_androidv2" appended.
	 */
	private static final String SENDER_TOPIC = SENDER + "_androidv2";

	private DataServer server;

	@After
	public void stopServer() {
		// Null when the test served nothing, or stopped the server itself and cleared the field.
		if (server != null) {
			server.stop();
		}
	}

	/** The configuration an app passes on, with the server serving these regions, on a device that can be located. */
	private PlotConfiguration serve(String... regions) throws Exception {
		LocationExample.enableLocation();
		server = LocationExample.serve(regions);
		return LocationExample.configure(server);
	}

	private static Settings settings() {
		return SdkTest.graph().settings;
	}

	/** The request ids of the geofences that the transitions Play services sees at this location fire. */
	private static Set<String> crossed(double north) {
		// The count before the check, so only transitions fired by this location are collected.
		int before = broadcasts(GEOFENCE_TRIGGER).size();
		GeofenceRegistry.checkLocation(SdkTest.app(), fix(north, 20));
		SdkTest.settle();
		Set<String> ids = new HashSet<>();
		List<Intent> triggers = broadcasts(GEOFENCE_TRIGGER);
		// Only the broadcasts added since the count are read.
		for (Intent trigger : triggers.subList(before, triggers.size())) {
			for (Geofence geofence : GeofencingEvent.fromIntent(trigger).getTriggeringGeofences()) {
				// A set, so an id reported by several broadcasts appears once.
				ids.add(geofence.getRequestId());
			}
		}
		return ids;
	}

	@Test
	public void aGeofenceTransitionStartsAMatchRunUntilTheSdkStops() throws Exception {
		// The start is located 1000 m north, outside the 100 m store region, so nothing is shown
		// yet.
		locate(start(serve(region("store", 0, 100, "'message':'Welcome'"))), 1000, 20);
		assertEquals(emptyList(), shown());
		// Crossings are checked only after the geofences are registered.
		awaitGeofences();

		// Play services sees the device enter the store's geofence.
		locate(() -> assertEquals(asList("store"), new ArrayList<>(crossed(50))), 50, 20);
		assertEquals(asList("Welcome"), shown());

		SdkTest.send(SdkTest.intent("com.calravik.internal.stop_service"));
		// The stop removes the geofences, so even a far move fires nothing.
		assertEquals(emptyList(), new ArrayList<>(crossed(5000)));
	}

	/**
	 * At most 100 geofences: the two loaded areas and the 98 nearest regions. The small loaded area
	 * reaches the farthest of those regions, the big one three times as far; both only report an exit.
	 */
	@Test
	public void loadedAreaRadiiAndTheGeofenceLimit() throws Exception {
		// 101 regions of radius 10 m, at 100, 200, up to 10100 m north.
		String[] regions = new String[101];
		for (int i = 0; i < regions.length; i++) {
			// Region ri lies at 100 × (i + 1) m, so r97 is at 9800 m and r98 at 9900 m.
			regions[i] = region("r" + i, 100 * (i + 1), 10, "");
		}
		// Located at the store, so the nearest regions are the lowest-numbered ones.
		locate(start(serve(regions)), 0, 20);
		awaitGeofences();
		// Off, the SDK runs no match on a transition, which would move the loaded area.
		settings().setEnabled(false);

		// r0 to r97 are the 98 nearest and get geofences; r98 is the first left out.
		assertTrue(crossed(9800).contains("r97"));
		assertFalse(crossed(9900).contains("r98"));
		// No region lies south, so moving there can only leave a loaded area. The small one
		// reaches about 9800 m, the farthest kept region: -9790 is still inside and -9810 exits.
		assertEquals(emptyList(), new ArrayList<>(crossed(-9790)));
		assertEquals(asList("loaded_area_small"), new ArrayList<>(crossed(-9810)));
		// The big area is three times as far, 3 × 9800 = 29400 m: -29390 is inside and -29410
		// exits.
		assertEquals(emptyList(), new ArrayList<>(crossed(-29390)));
		assertEquals(asList("loaded_area_big"), new ArrayList<>(crossed(-29410)));
	}

	/** The SLC trigger's request for location updates, or null. */
	private static LocationRequest slcRequest() {
		// Robolectric keeps the GPS provider's location requests; the SLC request is the one with
		// a two-hour interval.
		for (LocationRequest request : shadowOf(gps()).getLocationRequests(LocationManager.GPS_PROVIDER)) {
			if (request.getIntervalMillis() == TimeUnit.HOURS.toMillis(2)) {
				return request;
			}
		}
		return null;
	}

	/** Plays a minute passing since the SLC trigger last asked for updates: it asks at most once a minute. */
	private static void aMinuteLater() throws ReflectiveOperationException {
		// The SLC handler is registered under the action "com.calravik.google-slc".
		Object slcTrigger = SdkTest.graph().handlers.get("com.calravik.google-slc");
		Field lastRequestTime = slcTrigger.getClass().getDeclaredField("lastRequestTime");
		lastRequestTime.setAccessible(true);
		// Moving the private request time back 60000 ms plays a minute passing without waiting it
		// out.
		lastRequestTime.setLong(slcTrigger, lastRequestTime.getLong(slcTrigger) - 60000);
	}

	/**
	 * Runs the trigger and gives the match run it starts a fix. LocationExample.locate can't tell
	 * the SLC trigger's listener from a match run's, so the match run is told by its start time.
	 */
	private static void matchAt(Runnable trigger, double north) {
		// A match must already have run, since get is called on the stored time.
		final long before = settings().getLastMatchTime().get();
		trigger.run();
		// A newer match time shows the trigger's match run has started and is waiting for a
		// location.
		SdkTest.await("a match run asks for a location", () -> settings().getLastMatchTime().get() > before);
		// Answers the waiting request with a fix at that distance, then settles the run.
		shadowOf(gps()).simulateLocation(fix(north, 20));
		SdkTest.settle();
	}

	/** The SLC displacement is half the loaded area's radius, at least 250 m. */
	@Test
	public void aSignificantLocationChangeStartsAMatchRun() throws Exception {
		PlotConfiguration config = serve(region("north", 1000, 100, "'message':'North'"));
		config.debugEnabled = true;
		locate(start(config), 0, 20);
		// Within the first minute no SLC request is made.
		assertNull("asked within a minute of the start", slcRequest());

		// The region 1000 m away sets the loaded area's radius, half of which is the displacement.
		aMinuteLater();
		// The refresh recomputes the loaded area, and a minute has passed, so a new SLC request
		// goes out.
		matchAt(REFRESH_JOB, 0);
		// The region at 1000 m sets a 1000 m radius, so the displacement is 500 m, within 1 m.
		assertEquals(500, slcRequest().getMinUpdateDistanceMeters(), 1);

		// A fix that crosses no geofence: only the SLC intent starts the match run.
		matchAt(() -> shadowOf(gps()).simulateLocation(fix(400, 20)), 400);

		// With a test location set, an SLC intent starts a match there, also one that carries no fix.
		SdkTest.send(SdkTest.intent("com.calravik.test_location").putExtra("location", fix(1000, 5)));
		aMinuteLater();
		// The intent carries no location extra; the match is run at the stored test location.
		SdkTest.send(SdkTest.intent("com.calravik.google-slc"));
		assertEquals(asList("North"), shown());
		// In the region, the loaded area has its least radius, 250 m, and so has the displacement.
		assertEquals(250, slcRequest().getMinUpdateDistanceMeters(), 1);
	}

	@Test
	public void aLostBeaconReachesTheBeaconMatchUntilMonitoringStops() throws Exception {
		// The beacon's region is far from the device, so only a sighting can match it.
		locate(start(serve(region("door", 5000, 10, BEACON_FIELDS + "'trigger':'exit','message':'Left the door'"))), 0, 20);
		// Monitoring is for the stored UUIDs only.
		assertEquals(0, BeaconMessages.deliver(SdkTest.app(), UUID.randomUUID(), 1, 2, true));

		// A lost sighting of the stored beacon reaches one listener and matches the exit region.
		locate(() -> assertEquals(1, BeaconMessages.deliver(SdkTest.app(), UUID.fromString(BEACON), 1, 2, false)), 0, 20);
		assertEquals(asList("Left the door"), shown());

		SdkTest.send(SdkTest.intent("com.calravik.internal.stop_service"));
		// After the stop, monitoring has ended and the same sighting is not delivered.
		assertEquals(0, BeaconMessages.deliver(SdkTest.app(), UUID.fromString(BEACON), 1, 2, false));
	}

	@Test
	public void aBeaconFoundAndLostInOneWindowCountsAsFound() throws Exception {
		locate(start(serve(region("door", 5000, 10, BEACON_FIELDS + "'message':'At the door'"),
				region("door-exit", 5000, 10, BEACON_FIELDS + "'trigger':'exit','message':'Left the door'"))), 0, 20);

		// Found and lost are both delivered before the run gets its fix, so they fall in one
		// window.
		locate(() -> {
			BeaconMessages.deliver(SdkTest.app(), UUID.fromString(BEACON), 1, 2, true);
			BeaconMessages.deliver(SdkTest.app(), UUID.fromString(BEACON), 1, 2, false);
		}, 0, 20);
		assertEquals(asList("At the door"), shown());
	}

	/**
	 * The tags of all tasks scheduled with GcmNetworkManager, in the order it returns them.
	 */
	static List<String> tags() {
		List<String> tags = new ArrayList<>();
		for (Task task : GcmNetworkManager.getInstance(SdkTest.app()).getScheduledTasks()) {
			tags.add(task.getTag());
		}
		return tags;
	}

	/** The start of the window of the one-off task with this tag, in seconds from its scheduling. */
	private static long windowStart(String tag) {
		for (Task task : GcmNetworkManager.getInstance(SdkTest.app()).getScheduledTasks()) {
			if (task.getTag().equals(tag)) {
				return ((OneoffTask) task).getWindowStart();
			}
		}
		// The message lists what is scheduled, to show which tag is missing.
		throw new AssertionError(tag + " is not scheduled: " + tags());
	}

	/** Play services runs the task: it starts PlotTaskService, whose worker thread hands the tag on. */
	private static Runnable task(final String tag) {
		return () -> {
			// Counted before, so only a job-trigger broadcast sent by this run ends the wait.
			final int before = broadcasts("com.calravik.job-trigger").size();
			assertTrue(tag, GcmNetworkManager.getInstance(SdkTest.app()).runTask(tag));
			// Runs the PlotTaskService that running the task started.
			MatchRunTest.runStartedService(PlotTaskService.class);
			SdkTest.await("the task reached the SDK", () -> broadcasts("com.calravik.job-trigger").size() > before);
			SdkTest.settle();
		};
	}

	@Test
	public void scheduledTasksRunTheRefreshAndTheDataUpdateWithOneHeartbeatADay() throws Exception {
		// Play services asks the app to schedule its tasks (again).
		Robolectric.buildService(PlotTaskService.class, new Intent(GcmTaskService.SERVICE_ACTION_INITIALIZE)).create()
				.startCommand(0, 1);
		SdkTest.settle();
		assertEquals(asList("Plot-Efficient-Dataupdate", "Plot-Fallback-Dataupdate", "Plot-Refresh"), tags());

		locate(start(serve(region("store", 0, 100, "'message':'Welcome'"))), 1000, 20);
		// The refresh's match is answered at 50 m, inside the store.
		locate(task("Plot-Refresh"), 50, 20);
		assertEquals(asList("Welcome"), shown());
		// The first job sends a heartbeat, since none has been sent before.
		assertTrue(settings().getLastHeartbeat().isPresent());

		// The heartbeat went earlier today: the next job sends none.
		Calendar today = Calendar.getInstance();
		// Midnight at the start of today on the device's calendar.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		settings().setLastHeartbeat(today.getTime());
		long lastUpdate = settings().getNotificationsTimestamp().get();
		locate(task("Plot-Fallback-Dataupdate"), 50, 20);
		// The data update changed the notifications timestamp, so it ran.
		assertNotEquals(lastUpdate, (long) settings().getNotificationsTimestamp().get());
		// A heartbeat from today is kept, so no new one was sent.
		assertEquals(today.getTime(), settings().getLastHeartbeat().get());

		// One hour before midnight falls on yesterday.
		Date yesterday = new Date(today.getTimeInMillis() - TimeUnit.HOURS.toMillis(1));
		settings().setLastHeartbeat(yesterday);
		locate(task("Plot-Refresh"), 50, 20);
		// A heartbeat from yesterday is due, so the refresh sends a new one.
		assertTrue(settings().getLastHeartbeat().get().after(yesterday));
	}

	/**
	 * A region made pending gets a dwell check when its dwell is due; the app coming to the
	 * foreground cancels it (and so does the forced match that follows, which stops all tasks).
	 */
	@Test
	public void aPendingDwellGetsItsCheck() throws Exception {
		// A dwell of 1 puts the check's window start at 1 second.
		locate(start(serve(region("lounge", 0, 100, "'dwell':1,'message':'Stayed'"))), 0, 20);
		assertEquals(1, windowStart("Plot-Dwell-Check"));

		// The forced match after the foreground finds the device gone from the lounge.
		locate(() -> Robolectric.buildActivity(Activity.class).setup(), 400, 20);
		assertFalse(tags().contains("Plot-Dwell-Check"));

		// Back at the lounge, the region is pending again and its check is scheduled anew.
		locate(REFRESH_JOB, 0, 20);
		assertEquals(1, windowStart("Plot-Dwell-Check"));
		// Waits until the dwell is due, so the check task shows the notification.
		MatchRunTest.awaitDwell();
		locate(task("Plot-Dwell-Check"), 0, 20);
		assertEquals(asList("Stayed"), shown());
	}

	@Test
	public void aFailedDataUpdateIsReportedAndRetriedWithABackOffThatGrowsWithTheAttempts() throws Exception {
		PlotConfiguration config = serve(region("store", 0, 100, ""));
		// With no server the data update fails; clearing the field keeps the @After step from
		// stopping it twice.
		server.stop();
		server = null;

		locate(start(config), 0, 20);
		// The reply goes to this test class, named in replyToClass.
		Intent status = MatchRunTest.ask(SdkTest.intent("plot.internal.get_status").putExtra("replyToClass", getClass().getName()),
				"plot.internal.get_status_response");
		assertEquals("DATA_UPDATE_FAILED", status.getStringExtra("status"));
		// The first retry's window starts at 0 s; each run that fails again reschedules it, at 60
		// s and then 120 s.
		assertEquals(0, windowStart("Plot-Retry-Dataupdate"));
		locate(task("Plot-Retry-Dataupdate"), 0, 20);
		assertEquals(60, windowStart("Plot-Retry-Dataupdate"));
		locate(task("Plot-Retry-Dataupdate"), 0, 20);
		assertEquals(120, windowStart("Plot-Retry-Dataupdate"));
	}

	/** A push as the app's messaging service hands it on: the payload gzipped and in Base64. */
	private static Intent push(String... regions) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The GZIP stream is closed before the bytes are read, so its trailer is written.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(LocationExample.regions(regions).getBytes(StandardCharsets.UTF_8));
		}
		// NO_WRAP keeps the Base64 text on one line.
		return pushPayload(Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
	}

	private static Intent pushPayload(String payload) {
		HashMap<String, String> data = new HashMap<>();
		// The payload is put under the key "plot_v2".
		data.put("plot_v2", payload);
		return SdkTest.intent("plot.internal.gcm_service").putExtra("data", data);
	}

	/** A push concerns the device when it names a stored region or one inside the loaded area. */
	@Test
	public void aRelevantPushForcesAMatchAndAnIrrelevantOneDoesNot() throws Exception {
		locate(start(serve(region("store", 0, 100, "'message':'Welcome'"))), 1000, 20);
		// The baseline match time; an irrelevant push must leave it unchanged.
		long lastMatch = settings().getLastMatchTime().get();

		// A region 50 km away is neither stored nor inside the loaded area.
		SdkTest.send(push(region("elsewhere", 50000, 100, "")));
		// "AAAA" decodes to 3 bytes: payloads of 4 bytes or fewer are not decompressed.
		SdkTest.send(pushPayload("AAAA"));
		// Neither push forced a match.
		assertEquals(lastMatch, (long) settings().getLastMatchTime().get());

		// Names the stored store region, so it forces a match, which locate answers at 50 m.
		final Intent relevant = push(region("store", 0, 100, ""));
		locate(() -> SdkTest.send(relevant), 50, 20);
		assertEquals(asList("Welcome"), shown());
	}

	@Test
	public void aTokenRefreshSubscribesTheSendersTopicAndLeavesTheOldOne() {
		FirebaseMessaging messaging = FirebaseMessaging.getInstance();
		// Starts from an unsubscribed topic, so the refresh has to subscribe it.
		messaging.unsubscribeFromTopic(SENDER_TOPIC);
		// A token refresh started as the instance id service receives it.
		Robolectric.buildService(QuickSyncFirebaseInstanceIdService.class,
				new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH)).create().startCommand(0, 1);
		SdkTest.settle();
		assertTrue(messaging.getSubscribedTopics().contains(SENDER_TOPIC));
		// The refresh stores the app's sender id.
		assertEquals(SENDER, settings().getStoredSenderId().get());

		// The app had another sender before, and its device that sender's topic.
		messaging.subscribeToTopic("987654321098_androidv2");
		settings().setStoredSenderId("987654321098");
		// The stored id differs from the app's sender, so the refresh leaves the old sender's
		// topic and keeps the current one.
		SdkTest.send(SdkTest.intent("plot.internal.gcm_refresh"));
		assertFalse(messaging.getSubscribedTopics().contains("987654321098_androidv2"));
		assertTrue(messaging.getSubscribedTopics().contains(SENDER_TOPIC));
	}
}
