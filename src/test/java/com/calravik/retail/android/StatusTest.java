/*
 * Checks that a get_status request is answered by a get_status_response broadcast, addressed to
 * the class named in its replyToClass extra and carrying the status the last match run left.
 */
package com.calravik.retail.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A status request is answered, to the class it names, with the status of the last run. */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

	@Test
	public void statusRequestAnswersWithTheLastStatus() {
		// Enabled, so the refresh below actually runs a match and records a status.
		SdkTest.graph().settings.setEnabled(true);
		// A scheduled refresh matches at once; without location permission it gets no fix.
		MatchRunTest.REFRESH_JOB.run();

		// MatchRunTest.ask sends the request and returns the reply with the given action.
		Intent reply = MatchRunTest.ask(SdkTest.intent("plot.internal.get_status").putExtra("replyToClass", "com.example.StatusReceiver"),
				"plot.internal.get_status_response");
		assertEquals("com.example.StatusReceiver", reply.getComponent().getClassName());
		assertEquals("LOCATION_UPDATE_FAILED", reply.getStringExtra("status"));
	}
}
