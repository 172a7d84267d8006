/*
 * Three level callbacks of the same shape. The throwable is an Optional, not nullable, so a log
 * line without an exception passes an absent one.
 */
package com.calravik.retail.android.internal.core;

import com.calravik.retail.android.internal.util.Optional;

/**
 * Receives the SDK's log lines by level, to pass them on to a crash reporting service.
 */
public interface ErrorReporter {
    void onInfo(String tag, String message, Optional<Throwable> throwable);

    void onWarning(String tag, String message, Optional<Throwable> throwable);

    void onError(String tag, String message, Optional<Throwable> throwable);
}
