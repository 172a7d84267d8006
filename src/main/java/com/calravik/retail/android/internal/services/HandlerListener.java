package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Receives the location triggers: geofence transitions and significant location changes.
 */
public interface HandlerListener {

    /**
     * The caller releases the context after this returns.
     */
    void onGeofenceTriggered(CompletionCallback completion, Optional<BeaconRegion> context);

    /**
     * The listener releases the context.
     */
    void onSlcTrigger(CompletionCallback completion, Optional<BeaconRegion> context);
}
