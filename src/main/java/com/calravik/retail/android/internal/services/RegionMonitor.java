/*
 * Turns a location and two region sets into geofences, and later removes them all. The transitions
 * of those geofences reach the HandlerListener given to setListener, and every call takes a
 * completion.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;

/**
 * Monitors the matched regions around a location as geofences; their transitions reach the
 * listener.
 */
public interface RegionMonitor {

    /**
     * regions are monitored for enter and exit, warmupRegions for exit only. Nothing is done when
     * any argument is absent.
     */
    void startMonitoring(Optional<LocationFix> location, Optional<Collection<Region>> regions,
            Optional<Collection<Region>> warmupRegions, CompletionCallback callback);

    /**
     * Removes every monitored geofence.
     */
    void stop(CompletionCallback callback);

    /**
     * The listener receives the geofence transitions as onGeofenceTriggered calls.
     */
    void setListener(HandlerListener listener);
}
