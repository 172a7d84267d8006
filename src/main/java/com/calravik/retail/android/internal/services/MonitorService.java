/*
 * Starts and stops background beacon monitoring for a set of UUIDs. register also takes the
 * optional beacon region of the run, and the RegionChangeListener given to setListener receives
 * the results.
 */
package com.calravik.retail.android.internal.services;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.google.RegionChangeListener;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;
import java.util.UUID;

/**
 * Monitors beacons by UUID in the background; found and lost beacons reach the listener.
 */
public interface MonitorService {

    void register(Collection<UUID> uuids, CompletionCallback callback, Optional<BeaconRegion> context);

    void unregister(CompletionCallback callback);

    void setListener(RegionChangeListener listener);
}
