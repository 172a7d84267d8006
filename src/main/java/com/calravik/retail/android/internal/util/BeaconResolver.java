package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Region;

/**
 * Turns a beacon region into the notification a list response carries.
 */
public interface BeaconResolver {
    /**
     * @param matchId null when the notification is listed rather than matched.
     */
    FilterableNotification resolve(Region region, String matchId, int minRange, int maxRange);
}
