/*
 * One callback for the app reaching the foreground, given a completion callback and an optional
 * trigger context to log under.
 */
package com.calravik.retail.android.internal.lifecycle;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Told when the app comes to the foreground.
 */
public interface AppStateListener {

  void onAppForeground(CompletionCallback completion, Optional<BeaconRegion> context);
}
