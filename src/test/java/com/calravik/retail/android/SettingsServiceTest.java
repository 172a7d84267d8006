/*
 * Drives SettingsService through PlotBroadcastHandler and checks what it stores. A start copies
 * every PlotConfiguration field into Settings. start_service and stop_service switch matching on
 * and off. A test location is stored and then appears in the gzipped debug log that sendlog
 * attaches to an email. Every check reads Settings through SdkTest's graph after the sent intent
 * has settled or the awaited match has run.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.model.LocationFix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * SettingsService's settings bundle, start and stop, test location and debug log. The
 * foreground update is in PlotBroadcastHandlerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {

	private static Settings settings() {
		// Looked up again on every call, so it always goes through SdkTest.graph and reaches the
		// current test's graph.
		return SdkTest.graph().settings;
	}

	@Test
	public void settingsBundleStoresEveryConfiguredValue() {
		// Enabled before the start, so the forced run below actually matches.
		settings().setEnabled(true);
		PlotConfiguration config = new PlotConfiguration();
		config.serverUrl = "http://127.0.0.1:8765/";
		config.publicToken = "token";
		config.smallIcon = 17;
		// 0xff336699 is a negative int; the stored value is cast back to int for the comparison.
		config.accentColor = 0xff336699;
		config.maxGeofencesMonitored = 20;
		config.notificationChannelName = "Offers";
		config.advertiserId = "ad-1";
		config.advertiserOptOut = true;
		config.debugEnabled = true;
		config.enableBackgroundLocation = true;
		config.addMainActivityToBackStack = true;
		config.showStickyNotification = "never";
		config.stickyNotificationText = "Looking for offers";
		config.properties.put("tier", "gold");
		config.properties.put("city", "Utrecht");
		Plot.start(SdkTest.app(), config, false, false);
		// The changed segmentation forces a run; waiting for it leaves no work behind.
		SdkTest.await("the forced run matched", () -> settings().getLastMatchTime().isPresent());

		// Read only after the forced run, so all the values the start wrote are in place.
		Settings settings = settings();
		assertEquals("http://127.0.0.1:8765/", settings.getServerUrl().get());
		assertEquals("token", settings.getPublicToken().get());
		assertEquals(17, (int) settings.getSmallIcon().get());
		assertEquals(0xff336699, (int) settings.getAccentColor().get());
		assertEquals(20, (int) settings.getMaxGeofencesMonitored().get());
		assertEquals("Offers", settings.getNotificationChannelName().get());
		assertEquals("ad-1", settings.getAdvertiserId().get());
		assertTrue(settings.getAdvertiserOptOut().get());
		assertTrue(settings.isDebugEnabled().get());
		assertTrue(settings.isBackgroundLocationEnabled().get());
		assertTrue(settings.isAddMainActivityToBackStack().get());
		assertEquals("never", settings.getShowStickyNotification().get());
		assertEquals("Looking for offers", settings.getStickyNotificationText().get());
		// Map equality compares entries, so insertion order plays no part.
		Map<String, String> properties = new HashMap<>();
		properties.put("tier", "gold");
		properties.put("city", "Utrecht");
		assertEquals(properties, settings.getSegmentationProperties());
	}

	@Test
	public void startServiceMatchesAndStopServiceEndsMatching() {
		SdkTest.send(SdkTest.intent("com.calravik.internal.start_service"));
		// The start_service intent alone turns matching on; no Plot.start is needed.
		assertTrue(settings().isEnabled().get());
		SdkTest.await("the first match ran", () -> settings().getLastMatchTime().isPresent());
		// Kept so the refresh after the stop can be shown to leave it unchanged.
		long lastMatch = settings().getLastMatchTime().get();

		SdkTest.send(SdkTest.intent("com.calravik.internal.stop_service"));
		assertFalse(settings().isEnabled().get());
		// The stop's log line is closed into a debug log entry; toString joins all entries, so any
		// one of them may hold it.
		assertTrue(ReportsTest.events("debuglog_entry").toString().contains("SettingsService: Disabling Acme plugin."));
		// A refresh while stopped must run no match, so the last match time stays equal.
		MatchRunTest.REFRESH_JOB.run();
		assertEquals(lastMatch, (long) settings().getLastMatchTime().get());
	}

	@Test
	public void testLocationIsStoredAndSentWithTheDebugLog() throws Exception {
		SdkTest.send(SdkTest.intent("com.calravik.sendlog"));
		// Before anything has been logged, sendlog only shows this toast.
		assertEquals("No log file is available.", ShadowToast.getTextOfLatestToast());

		Location location = new Location("test");
		location.setLatitude(52.0907);
		location.setLongitude(5.1214);
		location.setAccuracy(25);
		// The location goes in as a parcelable extra under "location".
		SdkTest.send(SdkTest.intent("com.calravik.test_location").putExtra("location", location));
		LocationFix fix = settings().getTestLocation().get();
		assertEquals(52.0907, fix.getLatitude(), 1e-9);
		assertEquals(5.1214, fix.getLongitude(), 1e-9);
		// accuracy is read straight from the fix's field, with a small float tolerance.
		assertEquals(25, fix.accuracy, 1e-6);

		SdkTest.send(SdkTest.intent("com.calravik.sendlog"));
		// With a log present, sendlog starts an ACTION_SEND activity that carries the log as its
		// stream.
		Intent email = shadowOf(SdkTest.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		Uri log = email.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is read through the app's content resolver and is gzip-compressed.
		try (InputStream in = new GZIPInputStream(SdkTest.app().getContentResolver().openInputStream(log))) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The log line rounds to two decimals: 52.0907 becomes 52.09 and 5.1214 becomes 5.12.
			assertTrue(text, text.contains("debuglog_entry") && text.contains("Registering fake location: 52.09,5.12"));
		}
	}
}
