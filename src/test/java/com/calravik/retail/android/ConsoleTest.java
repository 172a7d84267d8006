/*
 * Drives the console fragment end to end under Robolectric. A match run against a local DataServer
 * fills the SDK's state, the fragment renders that state as HTML into a WebView, and the tests
 * read the HTML back once the swipe-refresh spinner stops. page waits for the spinner and returns
 * the last data loaded, and swipe fakes a pull-to-refresh so the fragment loads again. The first
 * test checks the region rows, sent dates and status rows before and after sent notifications are
 * cleared. The second checks the reason text the native fragment shows before any fix exists, and
 * both need the match to have settled before the fragment is added or swiped.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.LocationExample.locate;
import static com.calravik.retail.android.LocationExample.region;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.calravik.retail.android.internal.model.NotificationReason;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.DataServer;

/**
 * The console screen: an app shows ConsoleFragment in its activity, and it lists what the
 * last match made of each region, from the event log NotificationHandler keeps while matching.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
	/** A date as the console shows it. */
	private static final String DATE = "\\d\\d:\\d\\d:\\d\\d [A-Z][a-z]{2} \\d{1,2} \\d{4}";
	/** A sent date, in the cell after a distance. */
	private static final Pattern SENT = Pattern.compile(" m</td><td>" + DATE + "</td>");

	/** Waits until the console has cleared its spinner, and returns the page it shows. */
	private static String page(Activity activity) {
		// The spinner stays on while the fragment loads, so reading before it clears could return
		// an older page or none.
		SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
		SdkTest.await("the console is loaded", () -> !refresh.isRefreshing());
		// Reads the data last handed to loadDataWithBaseURL, so each call returns the newest
		// render.
		return shadowOf((WebView) activity.findViewById(R.id.plot_console_web_view)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The user pulls the console down. Robolectric draws no frames, so the spinner's animation,
	 * whose end calls the layout's refresh listener, is ended by calling that listener.
	 */
	private static void swipe(Activity activity) throws Exception {
		SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
		// All events share one down time, as one gesture must, and their event times rise 20 ms
		// per step.
		long time = SystemClock.uptimeMillis();
		refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// Drags down to 1000 px in 20 px steps, far past the distance the layout needs to start
		// refreshing.
		for (int y = 20; y <= 1000; y += 20) {
			refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
		// The release must have started the spinner. Otherwise the drag was too short, and calling
		// the listener below would fake a refresh the user could not start.
		assertTrue(refresh.isRefreshing());
		// The listener field is private in SwipeRefreshLayout, so reflection fetches it by name;
		// if the library renames the field, this helper breaks.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
	}

	@Test
	public void theConsoleListsTheRegionsOfTheLastMatchAndReloadsOnASwipe() throws Exception {
		// Taken before anything runs, so the dates on the page can be checked to fall after it.
		long started = System.currentTimeMillis();
		// The app's screen is open before the SDK starts, so no app-foreground reset follows the match.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LocationExample.enableLocation();
		DataServer server = LocationExample.serve(region("store", 0, 100, "'name':'Store','message':'Welcome'"),
				region("far", 400, 100, "'name':'Far','message':'Far'"));
		PlotConfiguration config = LocationExample.configure(server);
		locate(MatchRunTest.start(config), 0, 20);
		server.stop();

		// commitNow attaches the fragment at once, so the spinner check on the next line sees it
		// loading.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ConsoleFragment.newInstance()).commitNow();
		assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh)).isRefreshing());
		String page = page(activity);
		assertTrue(page, page.contains("<td>Store</td><td>Entered, still inside the geofence (location update)</td><td>0 m</td>"));
		assertTrue(page, page.contains("<td>Far</td><td>Not inside the geofence (location update)</td><td>400 m</td><td></td>"));
		// A split with limit -1 keeps trailing pieces, so the piece count minus one equals the
		// number of sent-date cells. Only Store was sent; Far has an empty cell instead.
		assertEquals(page, 1, SENT.split(page, -1).length - 1);
		// The status rows: the run's fix and time, and the data update's date, which dates the beacons too.
		assertTrue(page, page.contains("<th>Last location</th><td>52.0907,5.1214</td></tr><tr><th>Accuracy</th><td>20m</td>"));
		// Group 2 captures the campaigns date, and \2 requires the beacons date to be the
		// identical text.
		Matcher rows = Pattern.compile("<th>Last trigger</th><td>(" + DATE + ")</td></tr><tr><th>Next trigger</th><td></td>.*"
				+ "<th>Campaigns updated</th><td>(" + DATE + ")</td></tr><tr><th>Beacons updated</th><td>\\2</td>").matcher(page);
		assertTrue(page, rows.find());
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss MMM d yyyy", Locale.US);
		for (int row = 1; row <= 2; row++) {
			// Page dates have whole seconds, so started is rounded down to its second. For
			// example, a start at 12:00:00.700 still allows a shown 12:00:00.
			long date = format.parse(rows.group(row)).getTime();
			assertTrue(page, date >= started / 1000 * 1000 && date <= System.currentTimeMillis());
		}

		// Clearing sent notifications keeps the regions but drops their sent dates, which the
		// reload after the swipe must reflect.
		SdkTest.send(SdkTest.intent("com.calravik.internal.clear_sent_notifications"));
		swipe(activity);
		page = page(activity);
		assertTrue(page, page.contains("<td>Store</td>"));
		assertEquals(page, 0, SENT.split(page, -1).length - 1);
	}

	/**
	 * Until a match run has a fix, the native console explains why nothing is listed: no token yet,
	 * then no location permission, then, with the permission, no location.
	 */
	@Test
	public void theNativeConsoleSaysWhyNothingIsListed() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, ConsoleFragment.NativeFragment.newInstance()).commitNow();
		// Before any token is set, the whole page is the reason text, with no table.
		assertEquals(NotificationReason.PUBLIC_TOKEN_NOT_SET.value, page(activity));

		DataServer server = LocationExample.serve(region("store", 0, 100, ""));
		PlotConfiguration config = LocationExample.configure(server);
		config.publicToken = "token";
		// The token is now set but location permission is not granted, so the match fails on
		// permission. Awaiting the stored flag ensures the swipe reads that outcome.
		MatchRunTest.start(config).run();
		SdkTest.await("the first match has run", () -> SdkTest.graph().settings.isMatchRunFailedDueToLocationPermission().isPresent());
		swipe(activity);
		assertEquals(NotificationReason.NO_LOCATION_PERMISSION.value, page(activity));

		LocationExample.enableLocation();
		// The refresh job asks for a location. No fix is simulated, so the request is left to time
		// out and the console ends with no location.
		MatchRunTest.REFRESH_JOB.run();
		SdkTest.await("the SDK asks for a location", () -> LocationExample.waiting() > 0);
		SdkTest.await("the request for a location times out", () -> LocationExample.waiting() == 0);
		server.stop();
		swipe(activity);
		assertEquals(NotificationReason.NO_LOCATION_DETERMINED.value, page(activity));
	}
}
