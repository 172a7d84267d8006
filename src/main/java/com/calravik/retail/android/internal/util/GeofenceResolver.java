package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Region;

/**
 * Turns a geofence region into the notification a list response carries.
 */
public interface GeofenceResolver {
    /**
     * @param matchId null when the notification is listed rather than matched.
     */
    FilterableNotification resolve(Region region, String matchId);
}
