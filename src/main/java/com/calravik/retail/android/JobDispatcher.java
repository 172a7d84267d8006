/*
 * Sends intents to the SDK's broadcast receiver, turning a failed send into a log entry instead of
 * an exception.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Logger;

/**
 * Hands an intent addressed to PlotBroadcastHandler to it as a broadcast. It returns at once; the
 * work is done by the handler later.
 */
final class JobDispatcher {

	private JobDispatcher() {
	}

	/**
	 * A broadcast that cannot be sent is logged under logTag, the caller's own tag.
	 */
	static void dispatch(String logTag, Context context, Intent intent) {
		try {
			context.sendBroadcast(intent);
		} catch (RuntimeException e) {
			// The failure is logged and swallowed, so the caller gets no sign that the intent was
			// never sent.
			Logger.logError(context, logTag, "Failed to dispatch " + intent.getAction(), e);
		}
	}
}
