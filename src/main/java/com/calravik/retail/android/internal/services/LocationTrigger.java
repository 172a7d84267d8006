/*
 * Starts and stops the significant-location-change updates, each with a completion, and names the
 * HandlerListener that receives them as onSlcTrigger calls.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.CompletionCallback;

/**
 * Registers for significant location changes, which reach the listener as SLC triggers.
 */
public interface LocationTrigger {

    /**
     * The smallest displacement of the updates follows maxRegionRadius.
     */
    void requestLocationUpdates(int maxRegionRadius, CompletionCallback callback);

    void stop(CompletionCallback callback);

    void setListener(HandlerListener listener);
}
