/*
 * On each instance ID token refresh, dispatches an internal refresh intent to PlotBroadcastHandler
 * through JobDispatcher.
 */
package com.calravik.retail.android;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class QuickSyncFirebaseInstanceIdService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		handleTokenRefresh(this);
	}

	/**
	 * Static, so other code can trigger the same refresh with any context; the application context
	 * is what gets dispatched.
	 */
	public static void handleTokenRefresh(Context context) {
		Intent intent = new Intent("plot.internal.gcm_refresh", null, context, PlotBroadcastHandler.class);
		JobDispatcher.dispatch("SyncInstanceId", context.getApplicationContext(), intent);
	}
}
