/*
 * Sends one region straight into the geofence matcher's send path by wrapping it in a one-element
 * list. Each call makes its own completion callback and completes it after the send returns.
 */
package com.calravik.retail.android.internal.storage;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.notifications.GeofenceMatcher;
import com.calravik.retail.android.internal.util.CallbackFactory;
import com.calravik.retail.android.internal.util.LogContext;

import java.util.Collections;

/**
 * Sends a direct region through the matcher's send path on its own, as the only match, so its
 * cooldowns, the app's filter and geotrigger services and the history apply as for any match.
 * The send gets its own completion callback, completed once the matcher has taken it.
 */
public final class MatchNotifier implements Notifier {
    private final GeofenceMatcher matcher;
    private final CallbackFactory callbacks;

    public MatchNotifier(GeofenceMatcher matcher, CallbackFactory callbacks) {
        this.matcher = matcher;
        this.callbacks = callbacks;
    }

    @Override
    public void notifyRegion(Region region) {
        // A fresh callback on every call, so one send's completion never depends on another's.
        CompletionCallback callback = callbacks.create("Notifier");
        try {
            matcher.sendMatches(Collections.singletonList(region), callback, LogContext.none());
        } finally {
            // This is in finally, so the callback completes even when sendMatches throws; the
            // exception still reaches the caller.
            callback.complete();
        }
    }
}
