/*
 * Tests what happens when a notification is opened, and what the SDK reports. One test taps a real
 * notification from a match run twice; the others send the clicked intent directly with a built
 * FilterableNotification and check the activity started, the broadcast sent or the receiver
 * reached. Tracking is read through ReportsTest.events and the SDK's opened broadcast, and error
 * reports are read from ShadowLog by their tag. Only the tap test sets the server field, which is
 * stopped after each test.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.LocationExample.locate;
import static com.calravik.retail.android.LocationExample.region;
import static com.calravik.retail.android.MatchRunTest.broadcasts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.calravik.retail.android.internal.util.ActionNameBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import server.DataServer;

/**
 * A notification opened: its tap, the clicked intent, is tracked once and opens what the
 * notification leads to. Crash reports: what the SDK logs with a throwable reaches the
 * Crashlytics stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenedNotificationTest {
	private DataServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void aTapIsTrackedOnceAndOpensTheLandingPageEachTime() throws Exception {
		LocationExample.enableLocation();
		server = LocationExample.serve(region("store", 0, 100, "'message':'Welcome','data':'https://example.com/offer'"));
		PlotConfiguration config = LocationExample.configure(server);
		locate(MatchRunTest.start(config), 0, 20);
		Notification notification = shadowOf(MatchRunTest.notificationManager()).getAllNotifications().get(0);

		for (int tap = 0; tap < 2; tap++) {
			// Each tap sends the notification's content intent, and settling lets the SDK handle
			// it before the started activity is read.
			notification.contentIntent.send();
			SdkTest.settle();
			Intent page = shadowOf(SdkTest.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals("https://example.com/offer", page.getDataString());
		}
		// Two taps yield one viewed event and one opened broadcast, so only the first open is
		// tracked.
		assertEquals(1, ReportsTest.events("notification_viewed").size());
		List<Intent> broadcasts = broadcasts(ActionNameBuilder.build(SdkTest.app(), "plot.OpenedNotification"));
		assertEquals(1, broadcasts.size());
		SentNotification opened = broadcasts.get(0).getParcelableExtra("notification");
		assertEquals("store", opened.getId());
		assertTrue(opened.getDateOpened() >= opened.getDateSent());
	}

	private static FilterableNotification notification(String id, String data) {
		// Only id and data vary between the tests; the remaining fields are fixed.
		return new FilterableNotification(id, "match-" + id, "Welcome", data, "enter", "geofence", 1, 0, 0, 0, 0);
	}

	private static Intent clicked(FilterableNotification notification) {
		return SdkTest.intent("com.calravik.internal.clicked").putExtra("notification", notification);
	}

	/**
	 * Without a landing page, an app link or a PendingIntent, the app opens, or its open receiver
	 * gets the notification when it has one; a PendingIntent is sent instead.
	 */
	@Test
	public void whatATapOpens() throws Exception {
		// With empty data, no pendingIntent and no open receiver registered, the app's launch
		// activity starts.
		SdkTest.send(clicked(notification("plain", "")));
		assertEquals(SdkTest.app().getPackageManager().getLaunchIntentForPackage(SdkTest.app().getPackageName()).getComponent(),
				shadowOf(SdkTest.app()).getNextStartedActivity().getComponent());

		Intent target = new Intent("com.example.OFFER").setPackage(SdkTest.app().getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(SdkTest.app(), 0, target, PendingIntent.FLAG_IMMUTABLE);
		// With a pendingIntent the SDK sends it, and no activity starts.
		SdkTest.send(clicked(notification("pending", "")).putExtra("pendingIntent", pendingIntent));
		assertEquals(1, broadcasts("com.example.OFFER").size());
		assertNull(shadowOf(SdkTest.app()).getNextStartedActivity());

		String open = ActionNameBuilder.build(SdkTest.app(), "plot.OpenNotification");
		ComponentName receiver = new ComponentName(SdkTest.app(), "com.example.OpenReceiver");
		// Registering a receiver for the built open action changes the outcome: the notification
		// goes to that receiver and no activity starts.
		shadowOf(SdkTest.app().getPackageManager()).addReceiverIfNotPresent(receiver);
		shadowOf(SdkTest.app().getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(open));
		SdkTest.send(clicked(notification("received", "")));
		FilterableNotification received = broadcasts(open).get(0).getParcelableExtra("notification");
		assertEquals("received", received.getId());
		assertNull(shadowOf(SdkTest.app()).getNextStartedActivity());
		// Three clicks, three viewed events, one for each clicked intent sent in this test.
		assertEquals(3, ReportsTest.events("notification_viewed").size());
	}

	/** openUriReceiver opens the notification's link. */
	@Test
	public void openUriReceiverOpensTheLink() {
		SdkTest.send(SdkTest.intent("com.calravik.internal.openUriReceiver").putExtra("notification", notification("link", "esave://offer/12")));
		Intent link = shadowOf(SdkTest.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("esave://offer/12", link.getDataString());
	}

	/** A PendingIntent that can't be sent is reported; five reports at most, and none without a throwable. */
	@Test
	public void errorsWithAThrowableReachCrashlyticsFiveAtMost() {
		PendingIntent cancelled = PendingIntent.getBroadcast(SdkTest.app(), 1, new Intent("com.example.GONE"), PendingIntent.FLAG_IMMUTABLE);
		// Once cancelled, every later send of it throws CanceledException.
		cancelled.cancel();
		// An unknown action produces no report under the tag.
		SdkTest.send(SdkTest.intent("com.calravik.no_such_action"));
		assertEquals(0, ShadowLog.getLogsForTag("Crashlytics").size());

		// Six failing taps are sent, but only five reports are kept.
		for (int tap = 0; tap < 6; tap++) {
			SdkTest.send(clicked(notification("gone", "")).putExtra("pendingIntent", cancelled));
		}
		int reports = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
			// Only reports that carry a CanceledException are counted.
			if (item.throwable instanceof PendingIntent.CanceledException) {
				reports++;
			}
		}
		assertEquals(5, reports);
		assertEquals("Plot error: Failed to send PendingIntent.", ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
	}
}
