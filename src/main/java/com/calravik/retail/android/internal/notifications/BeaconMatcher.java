package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconResponse;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Beacon matching entry points. Most of them report through BeaconCallback, but the one taking a
 * BeaconResponse returns a boolean instead.
 */
public interface BeaconMatcher {
    interface BeaconCallback {
        /**
         * sent tells whether anything was sent. The context is passed back to the caller.
         */
        void onResult(boolean sent, Optional<BeaconRegion> context);
    }

    void updateAndCheckMatches(LocationFix location,
            boolean forced,
            BeaconCallback runnable,
            TriggerType triggerType, Optional<BeaconRegion> context);
    void checkMatches(TriggerType trigger, BeaconCallback runnable, Optional<BeaconRegion> context);
    void findBeacons(BeaconCallback callback, CompletionCallback completionCallback, Optional<BeaconRegion> context);
    boolean isPushRelevant(BeaconResponse response);
}
