/*
 * Counts started activities to decide whether the app is in the foreground, and reacts only to the
 * move from none to one. That move queues a task on the worker that opens a completion and a
 * foreground trigger context, then calls the listener. Afterwards the task releases the context
 * and drops its hold, even if the listener throws.
 */
package com.calravik.retail.android.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.calravik.retail.android.internal.lifecycle.AppStateListener;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.notifications.BroadcastSender;
import com.calravik.retail.android.internal.notifications.DatabaseTask;
import com.calravik.retail.android.internal.util.AppState;
import com.calravik.retail.android.internal.util.CallbackFactory;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Tracks whether the app is in the foreground by counting its started activities. When the first
 * one starts, the listener is told on the worker thread, with its own completion callback and a
 * foreground context that is released once the listener returns.
 */
public final class ForegroundTracker implements AppState, Application.ActivityLifecycleCallbacks {

  private final StateSettings worker;
  private final CallbackFactory callbacks;
  private final BroadcastSender contexts;
  /**
   * Must be set through setListener before the first activity starts.
   */
  private AppStateListener listener;
  /**
   * Changed on the main thread only, read from the worker. Activities started before this tracker
   * was registered are not counted, so a stop never takes it below zero.
   */
  private volatile int started = 0;

  public ForegroundTracker(StateSettings worker, CallbackFactory callbacks, BroadcastSender contexts) {
    this.worker = worker;
    this.callbacks = callbacks;
    this.contexts = contexts;
  }

  public void setListener(AppStateListener listener) {
    this.listener = listener;
  }

  @Override
  public boolean isInForeground() {
    // Reads the volatile count, so a worker thread sees the latest change made on the main thread.
    return started > 0;
  }

  @Override
  public void onActivityStarted(Activity activity) {
    // Example: A starts (1, listener called), B starts (2), A stops (1), B stops (0), A starts
    // again (1, listener called again).
    started++;
    if (started == 1) {
      worker.execute(new DatabaseTask() {
        @Override
        public void run() {
          // Created on the worker, so this hold covers only the listener's own work and whatever
          // the listener keeps alive with begin.
          CompletionCallback completion = callbacks.create("AppForeground");
          Optional<BeaconRegion> foreground = contexts.createContext(TriggerType.TRIGGER_FOREGROUND, ForegroundTracker.class);
          try {
            listener.onAppForeground(completion, foreground);
          } finally {
            contexts.releaseContext(foreground);
            completion.complete();
          }
        }

        @Override
        public String getName() {
          return "AppForeground";
        }
      });
    }
  }

  @Override
  public void onActivityStopped(Activity activity) {
    // Keeps the count from going negative when an activity that started before registration stops.
    if (started > 0) {
      started--;
    }
  }

  // Only starts and stops move the app in and out of the foreground.

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
