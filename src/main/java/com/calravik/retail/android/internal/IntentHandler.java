/*
 * The contract for SDK intent handlers: PlotGraph maps each action a handler lists to that
 * handler, and PlotBroadcastHandler calls it on the worker thread.
 */
package com.calravik.retail.android.internal;

import android.content.Intent;

import java.util.Collection;

/**
 * Handles the intents whose actions it lists. The callback stays open while the handler holds it
 * with begin, until the matching end.
 */
public interface IntentHandler {

  Collection<String> getActions();

  void handleIntent(Intent intent, CompletionCallback callback);
}
