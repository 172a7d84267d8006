/*
 * Checks the analytics events the SDK stores. phone_state and location_services_state are written
 * on a start only when what they describe has changed. The lines logged under a trigger's context
 * are written as one debuglog_entry once that context is released or times out. events reads the
 * stored events back from the SDK's own database, so every assertion is on what was persisted.
 * applySettings repeats a start and settles, so the reports it causes are stored before the test
 * reads them.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.LocationExample.locate;
import static com.calravik.retail.android.LocationExample.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.core.WallClock;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.notifications.PlotContextRegistry;
import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.storage.SqlAnalytics;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.DataServer;

/**
 * Reports: the phone and location services state when they changed, and the debug log of
 * each trigger once its work is done.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/** The analytics events of this name the SDK stored, oldest first, each as time, name and properties. */
	static List<String> events(String name) {
		// A new helper for each read, closed in finally so no database handle stays open even when
		// the query throws.
		DatabaseHelper database = new DatabaseHelper(SdkTest.app());
		try {
			// The name filter is wrapped in Present, so only events of that name are returned.
			return new SqlAnalytics(database).getEventLines(new Present<>(name));
		} finally {
			database.close();
		}
	}

	private static void applySettings(PlotConfiguration config) {
		// Settling makes the start's reports reach the database before the caller counts them.
		Plot.start(SdkTest.app(), config, false, false);
		SdkTest.settle();
	}

	@Test
	public void aStartReportsThePhoneAndItsRunClosesIntoADebugLogEntry() throws Exception {
		LocationExample.enableLocation();
		DataServer server = LocationExample.serve(region("store", 0, 100, "'message':'Welcome'"));
		PlotConfiguration config = LocationExample.configure(server);
		// The run the start begins is answered with a fix at the store, so its Welcome
		// notification is shown and logged.
		locate(MatchRunTest.start(config), 0, 20);
		// The data has been fetched by now; everything asserted below comes from local storage.
		server.stop();

		// The entry is written after the start's work ends, so it is awaited rather than read at
		// once.
		SdkTest.await("the start's debug log is closed", () -> !events("debuglog_entry").isEmpty());
		String entry = events("debuglog_entry").get(0);
		assertTrue(entry, entry.contains("SettingsService: Enabling Acme plugin."));
		assertTrue(entry, entry.contains("Showing notification store: Welcome"));
		assertEquals(1, events("phone_state").size());
		// No service for plot.FilterNotifications is declared yet, so the phone reports no
		// notification filter.
		assertTrue(events("phone_state").get(0).contains("\"has_notification_filter\":\"no\""));
		assertEquals(1, events("location_services_state").size());
	}

	@Test
	public void thePhoneAndLocationServicesAreReportedAgainOnlyWhenChanged() throws Exception {
		PlotConfiguration config = new PlotConfiguration();
		applySettings(config);
		// The second identical start changes nothing, so neither count grows.
		applySettings(config);
		assertEquals(1, events("phone_state").size());
		List<String> location = events("location_services_state");
		assertEquals(1, location.size());
		// The first report has no earlier state to compare with.
		assertTrue(location.get(0), location.get(0).contains("\"previous\":\"unknown\""));

		// Location was off for the first two starts, so enabling it makes the next start report
		// disabled to enabled, while phone_state stays unchanged.
		LocationExample.enableLocation();
		applySettings(config);
		location = events("location_services_state");
		assertEquals(2, location.size());
		assertTrue(location.get(1), location.get(1).contains("\"current\":\"enabled\"") && location.get(1).contains("\"previous\":\"disabled\""));
		assertEquals(1, events("phone_state").size());

		// Declaring a service for that action changes has_notification_filter, which alone is
		// enough for a new phone_state report.
		MatchRunTest.declare(MatchRunTest.FilterService.class, "plot.FilterNotifications");
		applySettings(config);
		assertEquals(2, events("phone_state").size());
		assertTrue(events("phone_state").get(1).contains("\"has_notification_filter\":\"yes\""));
		assertEquals(2, events("location_services_state").size());

		// Settings saved without a framework version, as by an earlier release, are reported again.
		DatabaseHelper database = new DatabaseHelper(SdkTest.app());
		// With the framework version key gone, the stored state no longer counts as current, so
		// the next start reports the phone again although nothing on the device changed.
		database.getDatabase().delete("settings", "key = ?", new String[] { "PLOT_FRAMEWORK_VERSION" });
		database.close();
		applySettings(config);
		assertEquals(3, events("phone_state").size());
	}

	/**
	 * A context still held is closed once it is more than three minutes old, when another context
	 * closes; a context with nothing logged closes without an entry.
	 */
	@Test
	public void aHeldContextClosesOnceItTimesOut() {
		// A one-element array lets the anonymous clock read the time the test moves forward.
		final long[] now = { 0 };
		Clock clock = new WallClock() {
			@Override
			public long currentTimeMillis() {
				return now[0];
			}
		};
		DatabaseHelper database = new DatabaseHelper(SdkTest.app());
		PlotContextRegistry contexts = new PlotContextRegistry(clock, new SqlAnalytics(database), SdkTest.app());
		// This context is never released by the test; only the timeout can close it.
		Optional<BeaconRegion> held = contexts.createContext(TriggerType.TRIGGER_JOB, getClass());
		Logger.log(SdkTest.app(), held, "Job", "still running");

		// Exactly 180000 ms is three minutes and not more, so the held context stays open. The new
		// context logged nothing, so closing it writes no entry either.
		now[0] = 180000;
		contexts.releaseContext(contexts.createContext(TriggerType.TRIGGER_JOB, getClass()));
		assertEquals(0, events("debuglog_entry").size());

		// One millisecond past three minutes: releasing the next context now closes the held one
		// as well.
		now[0] = 180001;
		contexts.releaseContext(contexts.createContext(TriggerType.TRIGGER_JOB, getClass()));
		List<String> entries = events("debuglog_entry");
		assertEquals(1, entries.size());
		// The entry holds the held context's line as tag and message.
		assertTrue(entries.get(0), entries.get(0).contains("Job: still running"));
		database.close();
	}
}
