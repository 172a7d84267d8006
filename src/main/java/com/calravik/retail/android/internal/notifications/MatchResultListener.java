/*
 * Receives entered and exited beacons with the fix taken for them; BeaconService calls it after a
 * fix arrives, passing its completion and trigger context.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconId;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

public interface MatchResultListener {
    void matchBeacons(Collection<BeaconId> entered,
            Collection<BeaconId> exited, CompletionCallback completionCallback,
            LocationFix location, Optional<BeaconRegion> context);
}
