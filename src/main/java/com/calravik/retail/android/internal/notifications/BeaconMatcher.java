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
         * success tells whether the stored data is up to date, or for findBeacons whether any beacon
         * region is around. The context is passed back to the caller.
         */
        void onResult(boolean success, Optional<BeaconRegion> context);
    }

    void updateAndCheckMatches(LocationFix location,
            boolean forced,
            BeaconCallback callback,
            TriggerType triggerType, Optional<BeaconRegion> logContext);
    void checkMatches(TriggerType trigger, BeaconCallback callback, Optional<BeaconRegion> logContext);
    void findBeacons(BeaconCallback callback, CompletionCallback completionCallback, Optional<BeaconRegion> logContext);
    boolean isPushRelevant(BeaconResponse response);
}
