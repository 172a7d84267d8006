/*
 * Pairs building a FilterableNotification for a matched region, with its influence radius and
 * minimum time, with the test that decides whether a filtered notification is dropped;
 * RegionNotificationFilter implements both.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.Region;

/**
 * Builds the notification a matched region sends, and tells which notifications returned by the
 * app's filter are not shown and stay marked as matched.
 */
public interface NotificationFilter {
    FilterableNotification build(Region region, String matchId, int influenceRadius, int minimumTime);

    boolean isExcluded(FilterableNotification notification);
}
