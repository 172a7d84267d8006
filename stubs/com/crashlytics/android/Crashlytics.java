// Stand-in for Crashlytics, the class CrashlyticsErrorReporter looks up by reflection: reports go to Android's log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /**
     * Writes to logcat only, whereas Crashlytics.log keeps the message for crash reports.
     */
    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
