/*
 * Opens a tapped notification. Data that is a URI with a scheme starts a VIEW intent, optionally
 * above the launch activity; anything else starts the app's launch intent. A missing activity is
 * logged as an error instead of being thrown.
 */
package com.calravik.retail.android.internal.util;

import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.core.Settings;

/**
 * Opens a notification when nothing else handles it: its data as a link when it is a URI with a
 * scheme, otherwise the app itself.
 */
public final class NotificationOpener {

    private NotificationOpener() {
    }

    /**
     * With the add-main-activity-to-back-stack setting on, a link opens on top of the app's launch
     * activity, so going back returns to the app.
     */
    public static void open(Context context, FilterableNotification notification, Settings settings) {
        // This is null when the app declares no launcher activity, and both branches check for
        // that.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String data = notification.getData();
        // Example: data "market:details" has a scheme and opens as a link, while "offer-42" has
        // none and opens the app instead.
        Uri uri = data == null ? null : Uri.parse(data);
        try {
            if (uri != null && uri.getScheme() != null) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                // An absent setting counts as off.
                if (launchIntent != null && settings.isAddMainActivityToBackStack().getOrElse(false)) {
                    // TaskStackBuilder starts both activities in a new task itself, so no NEW_TASK
                    // flag is added on this path.
                    TaskStackBuilder.create(context).addNextIntent(launchIntent).addNextIntent(viewIntent).startActivities();
                } else {
                    // Starting an activity from a context that is not an activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(viewIntent);
                }
            } else if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }
        } catch (ActivityNotFoundException e) {
            Logger.logError(context, "NotificationOpener", "No activity to open notification " + notification.getId(), e);
        }
    }
}
