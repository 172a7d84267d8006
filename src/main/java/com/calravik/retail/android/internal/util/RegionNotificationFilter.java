/*
 * Copies a region's fields into a FilterableNotification with the given influence radius and
 * minimum time, and treats a null or empty message as excluded.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Region;

/**
 * Builds notifications from regions. A notification that comes back from the app's filter with
 * an empty message has nothing to show: it is excluded, so it is not shown and stays marked as
 * matched.
 */
public final class RegionNotificationFilter implements NotificationFilter {

    @Override
    public FilterableNotification build(Region region, String matchId, int influenceRadius, int minimumTime) {
        // The last two arguments are 0 here, where RegionResolver passes the beacon range, so a
        // notification built here carries no range.
        return new FilterableNotification(region.getId(), matchId, region.message, region.data, region.trigger,
                region.type, region.internalId, influenceRadius, minimumTime, 0, 0);
    }

    @Override
    public boolean isExcluded(FilterableNotification notification) {
        // The null test comes first, so isEmpty is never called on a null message.
        return notification.getMessage() == null || notification.getMessage().isEmpty();
    }
}
