/*
 * Builds and posts one notification per show call and remembers each tag so clear can cancel them
 * later. show first makes sure the channel exists on Android O and newer. It then builds a tap
 * broadcast whose extras classify the notification's data and wraps it in a PendingIntent. Next it
 * assembles the notification from settings and the message, posts it with the notification id as
 * tag, and records that tag. The tag set is synchronized on itself so show and clear do not race
 * on it.
 */
package com.calravik.retail.android.internal.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.util.Optional;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Posts notifications through NotificationCompat, one per region: a later notification for the
 * same region replaces the earlier one. Tapping one broadcasts "com.calravik.internal.clicked"
 * to PlotBroadcastHandler with the notification and whether its data is a landing page (an http
 * or https address) or an app link (an address with any other scheme).
 */
public final class CompatNotificationSender implements NotificationSender {
    /**
     * One channel for every notification this sender posts. The same id both creates the channel
     * and builds each notification.
     */
    private static final String CHANNEL_ID = "plot_notifications";

    private final Context context;
    private final Settings settings;
    private final AppInfo appInfo;
    /** The tags of the notifications posted, for clear. */
    private final Set<String> posted = new LinkedHashSet<>();

    public CompatNotificationSender(Context context, Settings settings, AppInfo appInfo) {
        this.context = context;
        this.settings = settings;
        this.appInfo = appInfo;
    }

    @Override
    public void show(FilterableNotification notification, boolean enableAlert, boolean enableSound, Optional<String> priority) {
        String appName = appInfo.getAppName();
        // Channels exist only from API 26. On older versions the builder ignores the channel id,
        // and the defaults and priority set below apply instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists does not duplicate it but can update its
            // name. Calling this on every show therefore picks up a changed channel name setting,
            // with the app name as fallback.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    settings.getNotificationChannelName().getOrElse(appName), NotificationManager.IMPORTANCE_DEFAULT));
        }

        Intent clicked = new Intent("com.calravik.internal.clicked", null, context, PlotBroadcastHandler.class);
        clicked.putExtra("notification", notification);
        // Null data gives a null scheme, so both flags end up false. Data with scheme HTTPS is a
        // landing page because the comparison ignores case. Data with scheme myapp is an app link.
        // Text with no colon has no scheme, so both flags are false.
        String scheme = notification.getData() == null ? null : Uri.parse(notification.getData()).getScheme();
        boolean isLandingPage = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        clicked.putExtra("isLandingPage", isLandingPage);
        // An empty scheme counts as none, so such data is neither a landing page nor an app link.
        clicked.putExtra("isAppLink", !isLandingPage && scheme != null && !scheme.isEmpty());
        // The request code keeps the PendingIntents of different regions, and their extras, apart.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, notification.getId().hashCode(), clicked,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Builds the pre-O defaults bitmask: sound adds DEFAULT_SOUND, and alert adds vibrate and
        // lights. With both false the mask is 0, a silent notification.
        int defaults = (enableSound ? Notification.DEFAULT_SOUND : 0)
                | (enableAlert ? Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS : 0);
        // The small icon falls back to the app's own icon when settings name none. Auto cancel
        // removes the notification once tapped, and the big text style lets a long message expand.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(settings.getSmallIcon().getOrElse(context.getApplicationInfo().icon))
                .setContentTitle(appName)
                .setContentText(notification.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getMessage()))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setPriority(toPriority(priority));
        // The color is set only when one is configured, otherwise the system default stays.
        Optional<Integer> accentColor = settings.getAccentColor();
        if (accentColor.isPresent()) {
            builder.setColor(accentColor.get());
        }

        // Posted with the notification id as tag and the fixed numeric id 0. A later show with the
        // same notification id therefore replaces this one instead of adding another.
        NotificationManagerCompat.from(context).notify(notification.getId(), 0, builder.build());
        // Recorded after posting. The set drops duplicate tags, so repeated notifications for one
        // id are cancelled once.
        synchronized (posted) {
            posted.add(notification.getId());
        }
    }

    /**
     * "min", "low", "high" and "max" in any case; anything else, or none, is the default priority.
     */
    private static int toPriority(Optional<String> priority) {
        // An absent priority becomes the empty string, which matches no name and falls to the
        // default. For example, "High" gives PRIORITY_HIGH and "urgent" gives PRIORITY_DEFAULT.
        String value = priority.getOrElse("");
        if ("min".equalsIgnoreCase(value)) return NotificationCompat.PRIORITY_MIN;
        if ("low".equalsIgnoreCase(value)) return NotificationCompat.PRIORITY_LOW;
        if ("high".equalsIgnoreCase(value)) return NotificationCompat.PRIORITY_HIGH;
        if ("max".equalsIgnoreCase(value)) return NotificationCompat.PRIORITY_MAX;
        return NotificationCompat.PRIORITY_DEFAULT;
    }

    @Override
    public void clear() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        synchronized (posted) {
            for (String tag : posted) {
                // Cancels with the same tag and id 0 used to post. Cancelling a tag the user
                // already dismissed has no effect.
                manager.cancel(tag, 0);
            }
            // Emptied under the same lock, so a concurrent show's tag is either cancelled now or
            // kept for the next clear.
            posted.clear();
        }
    }
}
