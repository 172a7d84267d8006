/*
 * Lets code outside the broadcast receiver get counted completion callbacks from the process's
 * shared graph, so their lock indices come from the same sequence as the receiver's.
 */
package com.calravik.retail.android;

import android.content.Context;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.PlotGraph;
import com.calravik.retail.android.internal.util.CallbackFactory;

/**
 * Creates open completion callbacks from the process's object graph, for work that starts outside
 * PlotBroadcastHandler. The caller completes each one.
 */
public final class CompletionProvider implements CallbackFactory {

	private final PlotGraph graph;

	private CompletionProvider(PlotGraph graph) {
		this.graph = graph;
	}

	/**
	 * Builds a new provider on each call, but PlotGraph.get returns the same graph for the same
	 * application context.
	 */
	public static CompletionProvider getInstance(Context context) {
		return new CompletionProvider(PlotGraph.get(context));
	}

	@Override
	public CompletionCallback create(String name) {
		// The handle starts with one hold, which the caller drops with complete; the graph then
		// logs its end under name.
		return graph.create(name);
	}
}
