/*
 * Routes each SDK broadcast to the handler registered for its action in the process's graph and
 * runs that handler on the worker thread. The receiver's pending result is finished by a
 * completion callback, so the broadcast stays open as long as any of the handler's holds are
 * outstanding.
 */
package com.calravik.retail.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.PlotGraph;
import com.calravik.retail.android.internal.notifications.DatabaseTask;
import com.calravik.retail.android.internal.util.Logger;

/**
 * Receives every intent addressed to the SDK and hands it to the IntentHandler whose getActions
 * lists its action. The handler runs on the SDK's worker thread. The broadcast is kept alive with
 * goAsync until the handler has returned and every hold it took on its callback has ended.
 */
public final class PlotBroadcastHandler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, final Intent intent) {
		PlotGraph graph = PlotGraph.get(context);
		final IntentHandler handler = graph.handlers.get(intent.getAction());
		// An unknown action returns before goAsync, so the broadcast finishes at once with only a
		// warning.
		if (handler == null) {
			Logger.warn(context, "PlotBroadcastHandler", "No handler for action " + intent.getAction());
			return;
		}

		final PendingResult result = goAsync();
		// The callback starts with the receiver's own hold; finish runs only after that hold and
		// every begin the handler made have ended.
		final CompletionCallback callback = graph.createCompletion(new Runnable() {
			@Override
			public void run() {
				result.finish();
			}
		});
		graph.stateSettings.execute(new DatabaseTask() {
			@Override
			public void run() {
				try {
					handler.handleIntent(intent, callback);
				} finally {
					// Drops the receiver's own hold, also when the handler throws.
					callback.complete();
				}
			}

			@Override
			public String getName() {
				// DatabaseThread uses this name in its error log, for example "SettingsService
				// com.calravik.settings".
				return handler.getClass().getSimpleName() + " " + intent.getAction();
			}
		});
	}
}
