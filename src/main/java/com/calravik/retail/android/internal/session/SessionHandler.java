/*
 * Five session operations, each with the completion to call when done. start, update and reset
 * also take the optional beacon region, while refreshSegmentation and stop do not.
 */
package com.calravik.retail.android.internal.session;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.util.Optional;

/**
 * The session of the SDK as the settings drive it: started and stopped with the service, updated,
 * reset when the public token changes, and refreshed when the segmentation changes.
 */
public interface SessionHandler {

  void start(CompletionCallback callback, Optional<BeaconRegion> context);

  void update(CompletionCallback callback, Optional<BeaconRegion> context);

  void reset(CompletionCallback callback, Optional<BeaconRegion> context);

  /**
   * LifecycleSessionHandler runs this as an update with Absent.
   */
  void refreshSegmentation(CompletionCallback callback);

  void stop(CompletionCallback callback);
}
