/*
 * Opening an activity with the SDK enabled clears the stored notifications timestamp and last
 * match time, and a later forced match sets the match time again. Both are seeded to 1000 so that
 * their clearing shows.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.calravik.retail.android.internal.core.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app coming to the foreground resets the match state and runs a forced match. */
@RunWith(RobolectricTestRunner.class)
public class AppForegroundTest {

	@Test
	public void foregroundResetsTheMatchStateAndMatchesAfterTheBeaconSearch() {
		final Settings settings = SdkTest.graph().settings;
		settings.setEnabled(true);
		settings.setNotificationsTimestamp(1000L);
		settings.setLastMatchTime(1000L);

		Robolectric.buildActivity(Activity.class).setup();
		SdkTest.settle();
		assertFalse(settings.getNotificationsTimestamp().isPresent());
		// The forced match follows the beacon search after 1000 ms and then 5000 ms.
		assertFalse(settings.getLastMatchTime().isPresent());
		// Waits for the delayed match rather than checking at once.
		SdkTest.await("the forced match ran", () -> settings.getLastMatchTime().isPresent());
	}
}
