/*
 * Adds the session events to the job callbacks. start and stop take only a completion, while the
 * location-update, foreground and forced events also carry the optional beacon region of the run,
 * as the job callbacks do.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.util.Optional;

/**
 * A component that follows the SDK's lifecycle: started and stopped with the service, updated,
 * reset when the app comes to the foreground, and forced to match.
 */
public interface LifecycleListener extends AlarmListener {

    void start(CompletionCallback completion);

    void stop(CompletionCallback completion);

    void onLocationUpdate(CompletionCallback completion, Optional<BeaconRegion> context);

    void onAppForeground(CompletionCallback completion, Optional<BeaconRegion> context);

    void onForced(CompletionCallback completion, Optional<BeaconRegion> context);
}
