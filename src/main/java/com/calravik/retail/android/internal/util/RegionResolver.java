/*
 * Builds listed notifications from regions through one constructor call; the geofence overload
 * delegates to the beacon overload with both ranges set to 0.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Region;

/**
 * Turns the regions of a nearest list into notifications. Influence radius and minimum time are
 * not set (0) for a listed notification; a beacon's carries the beacon range settings.
 */
public final class RegionResolver implements BeaconResolver, GeofenceResolver {

    @Override
    public FilterableNotification resolve(Region region, String matchId, int minRange, int maxRange) {
        // Influence radius and minimum time are passed as 0 in the positions where
        // RegionNotificationFilter passes real values.
        return new FilterableNotification(region.getId(), matchId, region.message, region.data, region.trigger,
                region.type, region.internalId, 0, 0, minRange, maxRange);
    }

    @Override
    public FilterableNotification resolve(Region region, String matchId) {
        // Example: a geofence region resolves exactly like a beacon region with minRange 0 and
        // maxRange 0.
        return resolve(region, matchId, 0, 0);
    }
}
