/*
 * Runs the SQL stores against one DatabaseHelper on Robolectric's application. JUnit builds a new
 * instance for each test, so every test gets a new helper and new stores, and close() shuts the
 * helper afterwards. The settings store reports enabled changes into heard, and the dwell store
 * reads its time from the now field that the tests move. The two SqlTimestampStore instances
 * differ only in their name. Regions are made from LocationExample's JSON, decoded by
 * MessageReader.
 */
package com.calravik.retail.android.internal.storage;

import static com.calravik.retail.android.LocationExample.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.LocationExample;
import com.calravik.retail.android.internal.PlotGraph;
import com.calravik.retail.android.internal.core.WallClock;
import com.calravik.retail.android.internal.core.ServiceStateListener;
import com.calravik.retail.android.internal.io.MessageReader;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.NotificationReason;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.model.RegionEntry;
import com.calravik.retail.android.internal.notifications.RegionFilter;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The stores on one DatabaseHelper, each built and called as PlotGraph and its callers do: the
 * settings and their import from preferences, the nearest-region queries, the cooldowns of the
 * match recorder, and the pending regions of NotificationMatcher.resolveMatches.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	private static final String BEACON = "5a4bcfce-174e-4bac-a814-092e77f6b7e5";

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Each value the settings store passes to onServiceEnabledChanged, in call order.
	 */
	private final List<Boolean> heard = new ArrayList<>();
	/**
	 * Milliseconds read by the dwell store's clock; moving it forward by 60000 is what makes
	 * lounge's dwell of 60 fall due.
	 */
	private long now = 1700000000000L;

	private final DatabaseHelper database = new DatabaseHelper(app);
	/**
	 * Built with PlotGraph's settings name, so it reads the same SharedPreferences that the
	 * upgrade test fills.
	 */
	private final SqlSettingsStore settings = new SqlSettingsStore(database, new ServiceStateListener() {
		@Override
		public void onServiceEnabledChanged(boolean enabled) {
			heard.add(enabled);
		}

		@Override
		public Optional<Boolean> isEmulatorTestingActive() {
			return Absent.instance();
		}
	}, app, PlotGraph.SETTINGS_NAME);
	private final GeofenceStore geofences = new GeofenceStore(database);
	/** The store reads the time in milliseconds only. */
	private final SqlDwellScheduleStore dwells = new SqlDwellScheduleStore(database, new WallClock() {
		@Override
		public long currentTimeMillis() {
			return now;
		}
	});
	/**
	 * Same helper, different names: the cooldown test expects that clearing match leaves handled's
	 * mark in place.
	 */
	private final SqlTimestampStore matches = new SqlTimestampStore(database, "match");
	private final SqlTimestampStore handled = new SqlTimestampStore(database, "handled");

	@After
	public void close() {
		database.close();
	}

	@SafeVarargs
	private static <T> Set<T> set(T... values) {
		return new HashSet<>(Arrays.asList(values));
	}

	/** The regions as a data update decodes them, from LocationExample's regions. */
	private static List<Region> decode(String... regions) {
		return MessageReader.read(ByteBuffer.wrap(LocationExample.regions(regions).getBytes(StandardCharsets.UTF_8))).regions;
	}

	private static List<String> ids(List<Region> regions) {
		List<String> ids = new ArrayList<>();
		for (Region region : regions) {
			ids.add(region.getId());
		}
		return ids;
	}

	@Test
	public void settingsWithTheirOwnEncodingReadBackAsStored() {
		// Whole seconds, in the afternoon: the date is kept as text to the second.
		Date heartbeat = new Date(1700060405000L);
		settings.setLastHeartbeat(heartbeat);
		// Many significant digits are compared with delta 0, so the coordinate must come back from
		// storage bit for bit and cannot be written with fewer digits.
		settings.setNotificationsLocation(new Coordinate(52.0907123456789, -5.1214987654321));
		settings.addBeaconUuids(set("a"));
		// The second add repeats a: adding joins the new UUIDs to those stored, so a appears once
		// and b joins it.
		settings.addBeaconUuids(set("b", "a"));

		assertEquals(heartbeat, settings.getLastHeartbeat().get());
		Coordinate loaded = settings.getNotificationsLocation().get();
		assertEquals(52.0907123456789, loaded.getLatitude(), 0);
		assertEquals(-5.1214987654321, loaded.getLongitude(), 0);
		assertEquals(set("a", "b"), settings.getBeaconUuids());
	}

	/** A cleared setting reads as absent, so callers fall back to their default or compare it to an absent one. */
	@Test
	public void clearedSettingsReadAsAbsent() {
		settings.setNotificationChannelName("Offers");
		// Each setting is cleared in its own way: a null name, an Absent version, an empty UUID
		// set and an empty property value.
		settings.setNotificationChannelName(null);
		settings.setPlayServicesVersion(new Present<>(12451000));
		settings.setPlayServicesVersion(Absent.<Integer>instance());
		settings.setBeaconUuids(set(BEACON));
		settings.setBeaconUuids(Collections.<String>emptySet());
		settings.setSegmentationProperty("tier", "gold");
		settings.setSegmentationProperty("tier", "");

		assertEquals("eSave", settings.getNotificationChannelName().getOrElse("eSave"));
		assertEquals(Absent.<Integer>instance(), settings.getPlayServicesVersion());
		assertEquals(Collections.emptySet(), settings.getBeaconUuids());
		// An empty string removes the property, so tier is gone rather than mapped to an empty
		// value.
		assertEquals(Collections.emptyMap(), settings.getSegmentationProperties());
	}

	@Test
	public void anUpgradeFromBelowVersion5ImportsThePreferences() {
		// Makes the file at version 4 with a settings table, so the next opening through
		// DatabaseHelper upgrades it from below 5 and imports the preferences.
		SQLiteDatabase old = app.openOrCreateDatabase(database.getDatabaseName(), Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE settings ( key TEXT PRIMARY KEY, value TEXT);");
		old.setVersion(4);
		old.close();
		SharedPreferences preferences = app.getSharedPreferences(PlotGraph.SETTINGS_NAME, Context.MODE_PRIVATE);
		// These are the keys the import maps to device id, emulator testing and service enabled,
		// as the assertions below show.
		preferences.edit().putString("PLOT_DEVICE_ID", "device-1").putBoolean("PLOT_EMULATOR_TESTING", true)
				.putBoolean("PLOT_SERVICE_ENABLED", true).commit();

		assertEquals("device-1", settings.getDeviceId().get());
		assertTrue(settings.isEmulatorTesting().get());
		assertTrue(settings.isServiceEnabled().get());
		// The import also announces the imported enabled value, once, through
		// onServiceEnabledChanged.
		assertEquals(Arrays.asList(true), heard);
	}

	/**
	 * The limit nearest enabled, unmatched regions, then those always included; the ones passed
	 * over go to an enabled listener.
	 */
	@Test
	public void nearestQueriesTakeTheLimitNearestAndTheAlwaysIncluded() {
		// Six regions: off is disabled and sent is marked matched below, so neither query returns
		// them.
		List<Region> regions = decode(region("here", 0, 100, ""), region("door", 50, 10, "'type':'beacon'"),
				region("mid", 100, 100, ""), region("far", 1000, 100, ""), region("off", 10, 100, "'enabled':false"),
				region("sent", 20, 100, ""));
		geofences.replaceAll(regions);
		geofences.setMatched(Collections.singleton(regions.get(5).internalId), true);
		LocationFix location = new LocationFix(regions.get(0).latitude, regions.get(0).longitude, 20);
		final List<RegionEntry> passedOver = new ArrayList<>();
		RegionFilter.Options listener = new RegionFilter.Options() {
			@Override
			public boolean isEnabled() {
				return true;
			}

			@Override
			public void onRegionEntries(List<RegionEntry> entries, LocationFix at) {
				passedOver.addAll(entries);
			}
		};

		// With a limit of 2, here and door fill the limit. mid is passed over and reaches the
		// listener with EXIT_NOT_IN_GEOFENCE. far enters only through the always-included set, so
		// it is returned but not passed over.
		assertEquals(Arrays.asList("here", "door", "far"), ids(geofences.findNearest(location, 2, false, set("far"), listener)));
		assertEquals(1, passedOver.size());
		assertEquals("mid", passedOver.get(0).region.getId());
		assertEquals(NotificationReason.EXIT_NOT_IN_GEOFENCE, passedOver.get(0).reason);
		// With true as the third argument, the beacon region door is left out too, so mid takes
		// the second place.
		assertEquals(Arrays.asList("here", "mid"), ids(geofences.findNearest(location, 2, true, set(), RegionFilter.all())));
	}

	/** isInCooldown measures from the last match of the id, which opening the notification leaves alone. */
	@Test
	public void theMatchRecorderKeepsTheLastMatchOfEachCooldownId() {
		assertTrue(matches.getLastMatch("store").isAbsent());
		// A second recordMatch for the same id replaces the first: 5000, not 1000, is read back.
		matches.recordMatch("store", 1000);
		matches.recordMatch("store", 5000);
		// The mark goes into the handled store, which shares the helper but not the name, so
		// getLastMatch still reads 5000.
		handled.markHandled("store", new Date(9000));

		assertEquals(new Present<>(5000L), matches.getLastMatch("store"));
		// clear empties the match store only, so the handled mark survives it.
		matches.clear();
		assertTrue(matches.getLastMatch("store").isAbsent());
		assertTrue(handled.isHandled("store", new Date(now)));
	}

	/**
	 * In resolveMatches' order: hit regions become pending, due after their dwell, each in its own
	 * partition; a sent region (registerTrigger) and one no longer hit stop being pending.
	 */
	@Test
	public void pendingRegionsFallDueAfterTheirDwell() {
		// lounge, with a dwell of 60, goes into the false partition, and door, a beacon region
		// carrying BEACON as its uuid, into the true one.
		List<Region> hit = decode(region("lounge", 0, 100, "'dwell':60"),
				region("door", 0, 10, "'type':'beacon','uuid':'" + BEACON + "'"));
		dwells.addPendingRegions(new HashSet<>(hit));
		assertEquals(set("lounge"), dwells.getPendingRegionIds(false));
		// lounge is pending but not yet due, while door, with no dwell given, is due at once.
		assertEquals(set(), dwells.getDueRegionIds(false));
		assertEquals(set("door"), dwells.getDueRegionIds(true));

		// Moves the clock by 60000 ms, enough for lounge's dwell of 60 to pass.
		now += 60000;
		assertEquals(set("lounge"), dwells.getDueRegionIds(false));
		// registerTrigger takes lounge out as sent and removePendingRegions drops door as no
		// longer hit, so both partitions then hold nothing pending.
		dwells.registerTrigger("lounge", false);
		dwells.removePendingRegions(set("door"));
		assertEquals(set(), dwells.getPendingRegionIds(false));
		assertEquals(set(), dwells.getPendingRegionIds(true));
	}
}
