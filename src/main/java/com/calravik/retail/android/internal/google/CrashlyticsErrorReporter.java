package com.calravik.retail.android.internal.google;

import android.util.Log;

import com.calravik.retail.android.internal.core.ErrorReporter;
import com.calravik.retail.android.internal.util.Optional;

import java.lang.reflect.InvocationTargetException;

/**
 * Logs exceptions with Crashlytics, via reflection
 */
public final class CrashlyticsErrorReporter implements ErrorReporter {

    /**
     * Counts reports for the lifetime of this instance. After five, nothing more is sent, so a
     * recurring error cannot keep filling Crashlytics.
     */
    private int crashCount = 0;

    @Override
    public void onInfo(String tag, String message, Optional<Throwable> throwableOptional) {
        //messages at info level are not reported
    }

    @Override
    public void onWarning(String tag, String message, Optional<Throwable> throwableOptional) {
        reportToCrashlytics(message, throwableOptional);
    }

    @Override
    public void onError(String tag, String message, Optional<Throwable> throwableOptional) {
        reportToCrashlytics(message, throwableOptional);
    }

    /**
     * Warnings and errors share this path. A message without a throwable is dropped and does not
     * use up one of the five reports.
     */
    private void reportToCrashlytics(String message, Optional<Throwable> throwableOptional) {
        try {
            //only report if the error has an exception attached and the crash count doesn't surpass 5
            if (!throwableOptional.isEmpty() && crashCount < 5) {
                crashCount += 1;
                Throwable throwable = throwableOptional.get();

                //skipped silently when Crashlytics is not on the classpath
                try {
                    // Reflection means Crashlytics is looked up at runtime and never needed at
                    // compile time.
                    Class crashlyticsClass = Class.forName("com.crashlytics.android.Crashlytics");
                    // Crashlytics.log(String tag);
                    crashlyticsClass.getMethod("log", String.class).invoke(null, "Plot error: " + message);
                    // Crashlytics.logException(Throwable throwable);
                    crashlyticsClass.getMethod("logException", Throwable.class).invoke(null, throwable);
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
                }

            }

        } catch (Throwable e) {
            // Throwable is caught here so that reporting an error can never itself crash the
            // caller.
            Log.w("PLOT", "Failed to send message to Crashlytics", e);
        }
    }
}
