/*
 * Passes each SessionHandler call to a fixed list of LifecycleListeners, one by one on the calling
 * thread. The same callback object goes to every listener, and no call waits for an earlier
 * listener's completion.
 */
package com.calravik.retail.android.internal.session;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.services.LifecycleListener;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Passes each session event to every LifecycleListener, in the order given. start and stop pass
 * as they are. update and refreshSegmentation become a forced run: it updates the data and
 * matches, and its completion schedules the jobs again, registers SLC and starts beacon monitoring.
 * reset becomes the app-foreground reset of the match, cooldown, region, beacon and location state,
 * which is followed by a forced run.
 */
public final class LifecycleSessionHandler implements SessionHandler {

  private final List<LifecycleListener> listeners;

  public LifecycleSessionHandler(Collection<? extends LifecycleListener> listeners) {
    // Copied, so later changes to the passed collection neither add nor remove listeners.
    this.listeners = new ArrayList<LifecycleListener>(listeners);
  }

  @Override
  public void start(CompletionCallback callback, Optional<BeaconRegion> context) {
    // With an empty list nothing is called, the callback included.
    for (LifecycleListener listener : listeners) {
      // The context is not passed on, because a listener's start takes only a completion.
      listener.start(callback);
    }
  }

  @Override
  public void update(CompletionCallback callback, Optional<BeaconRegion> context) {
    for (LifecycleListener listener : listeners) {
      listener.onForced(callback, context);
    }
  }

  @Override
  public void reset(CompletionCallback callback, Optional<BeaconRegion> context) {
    for (LifecycleListener listener : listeners) {
      listener.onAppForeground(callback, context);
    }
  }

  @Override
  public void refreshSegmentation(CompletionCallback callback) {
    // The same as update with no beacon region.
    update(callback, Absent.<BeaconRegion>instance());
  }

  @Override
  public void stop(CompletionCallback callback) {
    for (LifecycleListener listener : listeners) {
      listener.stop(callback);
    }
  }
}
