/*
 * Contract for the foreground-service notifications. The background notification carries a kill
 * action and the emulator testing notification shows the test location. The create methods only
 * build a notification, while refresh is the one that posts.
 */
package com.calravik.retail.android.internal.ui;

import android.app.Notification;
import android.content.Intent;

import com.calravik.retail.android.internal.util.Optional;

/**
 * Builds the notifications of the SDK's foreground services. An absent small icon falls back to
 * the app's icon.
 */
public interface NotificationFactory {

    /**
     * Tapping the notification sends killIntent, a broadcast that ends the background process.
     */
    Notification createBackgroundNotification(String title, Intent killIntent, Optional<Integer> smallIcon);

    /**
     * Uses the test location currently in the settings; in CompatNotificationFactory, building
     * this notification also enables later refresh calls.
     */
    Notification createEmulatorTestingNotification(Optional<Integer> smallIcon);

    /**
     * Posts the emulator testing notification again, with the current test location, if one is
     * showing.
     */
    void refresh(Optional<Integer> smallIcon);
}
