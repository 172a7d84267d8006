package com.calravik.retail.android.internal.data;

/**
 * Scheduled matching work.
 */
public interface Scheduler {
    /**
     * Cancels the scheduled work, as part of the reset when the app comes to the foreground.
     */
    void stop();
}
