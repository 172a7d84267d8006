/*
 * Checks the SDK's list broadcasts. A request intent is sent, and the answer is read from the last
 * broadcast whose action is the request's action plus _response. answer turns the parcelable list
 * into ids, and list sends the request and reads the answer in one step. The main test compares
 * ids after a match run and after each clear, pinning down the order of the nearest list and
 * showing that the sent and geotrigger lists are cleared separately.
 */
package com.calravik.retail.android;

import static com.calravik.retail.android.LocationExample.locate;
import static com.calravik.retail.android.LocationExample.region;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.DataServer;

/**
 * Lists: the app asks for the nearest notifications, and for the notifications and
 * geotriggers sent, and clears them; each list comes back in its response broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	private static final String NEAREST = "com.calravik.internal.list_nearest_notifications";
	private static final String SENT = "com.calravik.internal.list_sent_notifications";
	private static final String GEOTRIGGERS = "com.calravik.internal.list_sent_geotriggers";

	/** The ids of the list in the last answer to this request. */
	private static List<String> answer(String action) {
		// Earlier requests in the same test leave their own responses recorded, so only the last
		// one is read; with no response at all, get(-1) throws.
		List<Intent> answers = MatchRunTest.broadcasts(action + "_response");
		List<String> ids = new ArrayList<>();
		for (Parcelable item : answers.get(answers.size() - 1).getParcelableArrayListExtra("value")) {
			// Items are either SentNotification or FilterableNotification, and the runtime type
			// picks the getter; any other type would fail the cast.
			ids.add(item instanceof SentNotification ? ((SentNotification) item).getId() : ((FilterableNotification) item).getId());
		}
		return ids;
	}

	/** Asks for the list with this action and returns its ids. */
	static List<String> list(String action) {
		SdkTest.send(SdkTest.intent(action));
		return answer(action);
	}

	private static List<String> ids(String... ids) {
		return Arrays.asList(ids);
	}

	@Test
	public void theListsAnswerUntilCleared() throws Exception {
		LocationExample.enableLocation();
		DataServer server = LocationExample.serve(region("store", 0, 100, "'message':'Welcome'"),
				region("entrance", 50, 100, "'name':'Entrance','isGeotrigger':true"),
				region("door", 100, 10, "'type':'beacon','uuid':'" + MatchRunTest.BEACON + "','major':1,'minor':2,'message':'At the door'"));
		PlotConfiguration config = LocationExample.configure(server);
		locate(MatchRunTest.start(config), 0, 20);
		server.stop();

		// Geofences nearest first, then beacons.
		locate(() -> SdkTest.send(SdkTest.intent(NEAREST)), 0, 20);
		// The nearest request needs a fresh location, so it runs inside locate, which answers with
		// a fix at the store: store is 0 m away, entrance 50 m.
		assertEquals(ids("store", "entrance", "door"), answer(NEAREST));

		assertEquals(ids("store"), list(SENT));
		assertEquals(ids("entrance"), list(GEOTRIGGERS));
		// Clearing sent notifications leaves the geotrigger list untouched, and the next clear
		// checks the reverse.
		SdkTest.send(SdkTest.intent("com.calravik.internal.clear_sent_notifications"));
		assertEquals(ids(), list(SENT));
		assertEquals(ids("entrance"), list(GEOTRIGGERS));
		SdkTest.send(SdkTest.intent("com.calravik.internal.clear_sent_geotriggers"));
		assertEquals(ids(), list(GEOTRIGGERS));
	}

	/** Without a location the nearest list still comes back, empty. */
	@Test
	public void theNearestListIsEmptyWithoutALocation() {
		// With no fix the SDK still answers, so answer finds a response here rather than failing
		// on an empty broadcast list.
		assertEquals(ids(), list(NEAREST));
	}
}
