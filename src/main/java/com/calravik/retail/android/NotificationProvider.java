/*
 * Gives outside code, such as a console, the single NotificationHandler built in the process's
 * graph.
 */
package com.calravik.retail.android;

import android.content.Context;

import com.calravik.retail.android.internal.PlotGraph;
import com.calravik.retail.android.internal.notifications.NotificationHandler;

/**
 * Gives the console the process's NotificationHandler, the one the matching code records into.
 */
public final class NotificationProvider {

	private final PlotGraph graph;

	private NotificationProvider(PlotGraph graph) {
		this.graph = graph;
	}

	public static NotificationProvider getInstance(Context context) {
		return new NotificationProvider(PlotGraph.get(context));
	}

	public NotificationHandler getNotificationHandler() {
		// Always the same object for a given graph, because it is created once in PlotGraph's
		// constructor.
		return graph.notificationHandler;
	}
}
