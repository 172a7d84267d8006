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
import java.util.regex.Pattern;

import server.DataServer;

/**
 * Job 16, the console screen: an app shows ConsoleFragment in its activity, and it lists what the
 * last match made of each region, from the event log NotificationHandler keeps while matching.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
	/** A sent date as the console shows it, in a cell of its own. */
	private static final Pattern SENT = Pattern.compile("<td>\\d\\d:\\d\\d:\\d\\d [A-Z][a-z]{2} \\d{1,2} \\d{4}</td>");

	/** Waits until the console has cleared its spinner, and returns the page it shows. */
	private static String page(Activity activity) {
		SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
		SdkTest.await("the console is loaded", () -> !refresh.isRefreshing());
		return shadowOf((WebView) activity.findViewById(R.id.plot_console_web_view)).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * The user pulls the console down. Robolectric draws no frames, so the spinner's animation,
	 * whose end calls the layout's refresh listener, is ended by calling that listener.
	 */
	private static void swipe(Activity activity) throws Exception {
		SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
		long time = SystemClock.uptimeMillis();
		refresh.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 20; y <= 1000; y += 20) {
			refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		refresh.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
		assertTrue(refresh.isRefreshing());
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
	}

	@Test
	public void theConsoleListsTheRegionsOfTheLastMatchAndReloadsOnASwipe() throws Exception {
		LocationExample.enableLocation();
		DataServer server = LocationExample.serve(region("store", 0, 100, "'name':'Store','message':'Welcome'"),
				region("far", 400, 100, "'name':'Far','message':'Far'"));
		PlotConfiguration config = LocationExample.configure(server);
		locate(MatchRunTest.start(config), 0, 20);
		server.stop();

		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ConsoleFragment.newInstance()).commitNow();
		assertTrue(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh)).isRefreshing());
		String page = page(activity);
		assertTrue(page, page.contains("<td>Store</td><td>Entered, still inside the geofence (location update)</td><td>0 m</td>"));
		assertTrue(page, page.contains("<td>Far</td><td>Not inside the geofence (location update)</td><td>400 m</td><td></td>"));
		assertEquals(page, 1, SENT.split(page, -1).length - 1);

		SdkTest.send(SdkTest.intent("com.calravik.internal.clear_sent_notifications"));
		swipe(activity);
		page = page(activity);
		assertTrue(page, page.contains("<td>Store</td>"));
		assertEquals(page, 0, SENT.split(page, -1).length - 1);
	}

	/** Before any match, the native console explains why nothing is listed. */
	@Test
	public void theNativeConsoleSaysWhyNothingIsListedYet() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, ConsoleFragment.NativeFragment.newInstance()).commitNow();
		assertEquals(NotificationReason.PUBLIC_TOKEN_NOT_SET.value, page(activity));
	}
}
