/*
 * Displays notifications: show posts one with alert and sound switches and an optional priority
 * name, and clear takes back everything shown.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.util.Optional;

/**
 * Shows notifications to the user.
 */
public interface NotificationSender {
    void show(FilterableNotification notification, boolean enableAlert, boolean enableSound, Optional<String> priority);

    /**
     * Removes every notification this sender showed.
     */
    void clear();
}
