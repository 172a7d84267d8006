/*
 * Log of what the SDK delivered. Notifications and geotriggers are recorded with their send time
 * under their match id, and markOpened or markGeotriggerHandled later stamp them. They are read
 * back singly or as lists and cleared per kind.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;

/**
 * The notifications and geotriggers sent, keyed by match id, with the time each was opened or
 * handled.
 */
public interface NotificationHistory {
    void recordNotification(FilterableNotification notification, long timestamp);

    /**
     * Lookup by match id, absent when nothing was recorded under it.
     */
    Optional<SentNotification> getSentNotification(String matchId);

    /**
     * The last notification sent for the region with this id.
     */
    Optional<SentNotification> getSentNotification(String notificationId, String notificationTag);

    /**
     * Stamps the open time on the notification recorded under matchId.
     */
    void markOpened(String matchId, long timestamp);

    void recordGeotrigger(Geotrigger geotrigger, long timestamp);

    void markGeotriggerHandled(String matchId, long timestamp);

    ArrayList<SentNotification> sentNotifications();

    /**
     * The geotriggers sent, each as a SentNotification whose message is the geotrigger's name and
     * whose opened date is the time it was handled.
     */
    ArrayList<SentNotification> sentGeotriggers();

    void clearSentNotifications();

    void clearSentGeotriggers();
}
