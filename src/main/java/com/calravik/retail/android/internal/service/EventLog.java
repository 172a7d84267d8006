/*
 * Declares a per-region log that the console reads back: whole entries are added, and their reason
 * or distance is changed later. start, stop, pause and resume decide when logging takes effect and
 * when the entries are cleared.
 */
package com.calravik.retail.android.internal.service;

import com.calravik.retail.android.internal.model.PendingNotification;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/**
 * The console's record of why each region did or did not produce a notification, one entry per
 * region.
 */
public interface EventLog {
    /**
     * Replaces the reason of the entry for this region, keeping its distance. A region with no
     * entry yet is not listed, since there is no region to show.
     */
    void log(String regionId, String reason);

    /**
     * Adds the entry, replacing an earlier entry for the same region.
     */
    void log(PendingNotification notification);

    void start();

    void stop();

    void pause();

    void resume();

    /**
     * A copy of the entries, empty when nothing is loaded.
     */
    List<PendingNotification> getNotificationsList();

    /**
     * Sets the meters shown for the region's existing entry, which the console prints with an m
     * suffix.
     */
    void updateDistance(Region region, int meters);

    /**
     * Absent until the log is started or something is logged.
     */
    Optional<List<PendingNotification>> getPendingNotifications();
}
