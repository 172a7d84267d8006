/*
 * Provides the location setup the other tests share, and a runnable example. region builds region
 * JSON at a distance north of a fixed point, serve and configure start a DataServer and put its
 * address into a PlotConfiguration, and enableLocation grants permission and turns GPS on. locate
 * runs a trigger and then feeds fixes for as long as the SDK keeps asking. fix advances a static
 * counter so each fix is three minutes later than the one before, and waiting tells SDK location
 * requests apart from the geofence registry's listener. The run test goes through the app's config
 * hook receiver and prints the stored settings and the notifications shown.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;

import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.util.ActionNameBuilder;
import com.google.android.gms.location.GeofenceRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import server.DataServer;

/**
 * Runs the location SDK on Robolectric as a library inside the app, playing the app's part: a
 * config hook receiver that passes the configuration on with the address of a DataServer started
 * here on localhost, and the hook intent. It plays GPS as the host: the device is at the store.
 * Prints what the SDK did.
 * mvn -B test -Dtest=LocationExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocationExample {
	/** The store; the regions of the examples and tests lie north of it. */
	static final double LATITUDE = 52.0907;
	static final double LONGITUDE = 5.1214;
	/** Meters in a degree of latitude here, near enough for the meters the rules leave. */
	private static final double METERS_PER_DEGREE = 111250;

	/**
	 * Counts the fixes made so far and sets each fix's time offset; nothing here resets it.
	 */
	private static int fixes;

	/** The app's config hook: it passes the configuration on, with the example's server. */
	public static final class AppConfigHook extends ConfigHookBroadcastReceiver {
		/**
		 * Must be set before the hook broadcast is sent, because loadConfig copies it over
		 * whatever the app passed.
		 */
		static String serverUrl;

		@Override
		public void loadConfig(PlotConfiguration configuration, LoadConfigCallback callback) {
			configuration.serverUrl = serverUrl;
			callback.loadWithConfig(configuration);
		}
	}

	/** A region north meters north of the store, in the server's format; more adds fields, quoted with '. */
	public static String region(String id, double north, int radius, String more) {
		// For example, north 111.25 gives latitude 52.0917. Single quotes become double quotes
		// afterwards, so more cannot hold a literal single quote.
		return ("{'id':'" + id + "','latitude':" + (LATITUDE + north / METERS_PER_DEGREE) + ",'longitude':" + LONGITUDE
				+ ",'radius':" + radius + (more.isEmpty() ? "" : "," + more) + "}").replace('\'', '"');
	}

	/** These regions as the server's response lists them. */
	public static String regions(String... regions) {
		return "{\"regions\":[" + String.join(",", regions) + "]}";
	}

	/** A server for these regions, serving those within 50 km of the location asked for. */
	static DataServer serve(String... regions) throws Exception {
		return new DataServer(regions(regions), 50000);
	}

	/** What an app passes on to enable the SDK, with the server's address. */
	static PlotConfiguration configure(DataServer server) throws Exception {
		PlotConfiguration config = new PlotConfiguration();
		// start returns the server's address, which the SDK then fetches regions from.
		config.serverUrl = server.start();
		config.enableOnFirstRun = true;
		return config;
	}

	static LocationManager gps() {
		return SdkTest.app().getSystemService(LocationManager.class);
	}

	/** The device lets the app locate it. */
	static void enableLocation() {
		shadowOf(SdkTest.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(gps()).setLocationEnabled(true);
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * Plays GPS for the match the trigger starts: once the SDK asks for a location, a fix north
	 * meters north of the store, and waits for what the SDK does with it. A fix that crosses a
	 * geofence the SDK monitors starts a match of its own, which gets the same fix.
	 */
	static void locate(Runnable trigger, double north, float accuracy) {
		// Settling first keeps requests left over from earlier triggers out of the waiting count
		// below.
		SdkTest.settle();
		trigger.run();
		SdkTest.await("the SDK asks for a location", () -> waiting() > 0);
		// Each round answers every waiting request with the same fix. A fix that starts another
		// match creates a new request, which the next round answers. After three rounds the
		// assertion fails, so a loop of requests fails instead of hanging.
		for (int tries = 0; waiting() > 0; tries++) {
			assertTrue("the SDK keeps asking for a location", tries < 3);
			shadowOf(gps()).simulateLocation(fix(north, accuracy));
			SdkTest.settle();
		}
	}

	/** The registry listens to the device's locations while it holds geofences. */
	static void awaitGeofences() {
		// The registry's listener counts toward the total but not toward waiting, so a total above
		// waiting means the registry has registered.
		SdkTest.await("the geofences are registered", () -> shadowOf(gps()).getLocationUpdateListeners().size() > waiting());
	}

	/** The location requests waiting for a fix: the geofence registry's listener is not one. */
	static int waiting() {
		int waiting = 0;
		for (LocationListener listener : shadowOf(gps()).getLocationUpdateListeners()) {
			// Listeners are told apart by their enclosing class: the registry's listener is nested
			// in GeofenceRegistry.
			if (listener.getClass().getEnclosingClass() != GeofenceRegistry.class) {
				waiting++;
			}
		}
		return waiting;
	}

	/**
	 * Fixes come three minutes apart, as from a moving device: a less accurate fix is taken over an
	 * earlier one only when it is more than two minutes newer.
	 */
	static Location fix(double north, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LATITUDE + north / METERS_PER_DEGREE);
		fix.setLongitude(LONGITUDE);
		fix.setAccuracy(accuracy);
		// For example, the third fix is 360000 ms ahead of now, while the first has no offset.
		fix.setTime(System.currentTimeMillis() + 180000L * fixes++);
		// Only the wall-clock time moves ahead; the elapsed realtime stays at the current clock.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	@Test
	public void run() throws Exception {
		Context app = SdkTest.app();
		enableLocation();
		DataServer server = serve(region("store", 0, 100, "'name':'Store','message':'Welcome to the store: 10% off today'"));
		AppConfigHook.serverUrl = server.start();
		System.out.println("example: server at " + AppConfigHook.serverUrl);

		// The action is built from the app context the same way for the receiver's filter and for
		// the intent, so the two match.
		String hookAction = ActionNameBuilder.build(app, "plot.ConfigHook");
		// The receiver is not exported, so only broadcasts from within the app reach the hook.
		app.registerReceiver(new AppConfigHook(), new IntentFilter(hookAction), Context.RECEIVER_NOT_EXPORTED);
		PlotConfiguration config = new PlotConfiguration();
		config.enableOnFirstRun = true;
		config.notificationChannelName = "Offers";
		final Intent hook = new Intent(hookAction).setPackage(app.getPackageName()).putExtra("plotConfiguration", config)
				.putExtra("forceUpdateLocation", false).putExtra("startPlot", true);
		locate(() -> app.sendBroadcast(hook), 0, 20);

		Settings settings = SdkTest.graph().settings;
		System.out.println("example: settings stored: enabled " + settings.isEnabled().orElse(false) + ", server url "
				+ settings.getServerUrl().orElse("none") + ", channel " + settings.getNotificationChannelName().orElse("none"));
		// When nothing was fetched, orElse(0L) prints the epoch; get on the last location throws
		// if the match never stored one.
		System.out.println("example: data fetched at " + new Date(settings.getNotificationsTimestamp().orElse(0L))
				+ " for the device at " + settings.getLastLocationAcquired().get());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("example: notification shown on channel \""
					+ notifications.getNotificationChannel(notification.getChannelId()).getName() + "\": \""
					+ notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\", \""
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
		}
		server.stop();
	}
}
