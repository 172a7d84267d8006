/*
 * Prefixes SDK names with the app's package name, and uses such a name to count the app's own
 * receivers for the open-notification broadcast.
 */
package com.calravik.retail.android.internal.util;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the app-specific names of the SDK's intent actions and providers, so that two apps using
 * the SDK never share one.
 */
public final class ActionNameBuilder {

    private ActionNameBuilder() {
    }

    /**
     * Example: base "plot.OpenNotification" in package com.example gives
     * "com.example.plot.OpenNotification".
     */
    public static String build(Context context, String base) {
        // Package names differ between apps, and that is what keeps the results distinct.
        return context.getPackageName() + "." + base;
    }

    /**
     * The number of receivers in this app for the open notification broadcast.
     */
    public static int countOpenReceivers(Context context) {
        Intent intent = new Intent(build(context, "plot.OpenNotification"));
        // Limiting the query to this package keeps receivers of other apps out of the count.
        intent.setPackage(context.getPackageName());
        // queryBroadcastReceivers covers receivers declared in the manifest; 0 means none is
        // declared.
        return context.getPackageManager().queryBroadcastReceivers(intent, 0).size();
    }
}
