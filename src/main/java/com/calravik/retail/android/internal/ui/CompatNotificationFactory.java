/*
 * Builds the SDK's ongoing status notifications on NotificationCompat. Every notification goes
 * through builder, which on Android O and later makes sure the low-importance channel exists
 * first. The background notification wraps the kill intent as an immutable broadcast
 * PendingIntent. The emulator testing notification shows the current test location from Settings
 * and sets the flag that lets refresh repost it under the emulator testing id, so refresh does
 * nothing until that notification has been built once.
 */
package com.calravik.retail.android.internal.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.util.Optional;

/**
 * NotificationFactory on NotificationCompat, posting on its own low-importance channel.
 */
public final class CompatNotificationFactory implements NotificationFactory {

    /**
     * Channel used by every notification built here; channels exist only from Android O, and
     * NotificationCompat ignores the id on older versions.
     */
    private static final String CHANNEL_ID = "plot_status";
    /**
     * The id StickyNotificationManager shows the emulator testing notification under.
     */
    private static final int EMULATOR_TESTING_ID = 10001;

    private final Context context;
    private final Settings settings;
    /**
     * Set once the emulator testing notification has been built; its service stays in the
     * foreground from then on.
     */
    private volatile boolean emulatorTestingShown = false;

    public CompatNotificationFactory(Context context, Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    private NotificationCompat.Builder builder(Optional<Integer> smallIcon) {
        // Creating a channel that already exists with the same id changes nothing, so this runs on
        // every build without tracking whether it was done.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Status", NotificationManager.IMPORTANCE_LOW));
        }
        // setOngoing keeps the user from swiping these notifications away.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon.getOrElse(context.getApplicationInfo().icon))
                .setOngoing(true);
    }

    @Override
    public Notification createBackgroundNotification(String title, Intent killIntent, Optional<Integer> smallIcon) {
        // Request code 0 with FLAG_UPDATE_CURRENT means a kill intent that matches an earlier one
        // reuses its PendingIntent and replaces that intent's extras.
        PendingIntent kill = PendingIntent.getBroadcast(context, 0, killIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder(smallIcon)
                .setContentTitle(title)
                .setContentIntent(kill)
                .build();
    }

    @Override
    public Notification createEmulatorTestingNotification(Optional<Integer> smallIcon) {
        Optional<LocationFix> testLocation = settings.getTestLocation();
        // Example: a fix of 52.37, 4.89 gives "Test location: 52.37,4.89"; the accuracy is not
        // shown.
        String text = testLocation.isAbsent()
                ? "No test location set"
                : "Test location: " + testLocation.get().getLatitude() + "," + testLocation.get().getLongitude();
        Notification notification = builder(smallIcon)
                .setContentTitle("Emulator testing")
                .setContentText(text)
                .build();
        // Set only after the build succeeds, so a build that throws leaves refresh disabled.
        emulatorTestingShown = true;
        return notification;
    }

    @Override
    public void refresh(Optional<Integer> smallIcon) {
        if (emulatorTestingShown) {
            // Building anew re-reads the test location, and posting under the fixed id replaces
            // the visible notification.
            NotificationManagerCompat.from(context).notify(EMULATOR_TESTING_ID, createEmulatorTestingNotification(smallIcon));
        }
    }
}
