/*
 * Query options, state clearing, extra-match resolution from a region set, and sending of a final
 * match list with its completion and log context.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;
import java.util.Set;

public interface GeofenceMatcher {
    RegionFilter.Options options();
    void clear();
    Set<Region> resolveMatches(Set<Region> regions, boolean isBeacon);
    void sendMatches(List<Region> matches, CompletionCallback completionCallback, Optional<BeaconRegion> logContext);
}
