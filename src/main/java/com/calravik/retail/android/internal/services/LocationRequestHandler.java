/*
 * Pairs the result callback of a location request with LocationCallbackHolder, which turns a
 * stream of raw fixes into one LocationFix. Updates feed onLocations, and the task scheduled in
 * the constructor sets the deadline. Whichever of the two reaches deliver first produces the
 * result, and the delivered flag turns the other into a no-op.
 */
package com.calravik.retail.android.internal.services;

import android.location.Location;

import com.calravik.retail.android.internal.StateSettings;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.notifications.Task;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.List;

/**
 * Receives the result of one location request.
 */
public interface LocationRequestHandler {

    /**
     * Called once per request, with the fix or with Absent when none was obtained.
     */
    void onLocation(Optional<LocationFix> location);

    /**
     * Collects the fixes of one location request and hands the best one to the request handler
     * exactly once: on the first update that leaves it with a fix, or, if none does, after
     * timeoutMs with what it holds, which may be Absent. It then ends the update stream with
     * removeUpdates. The updates and the timeout both run on the threadRunner thread.
     */
    final class LocationCallbackHolder {
        public final LocationClientProvider locationProvider;
        /**
         * The best fix so far. The requester may seed it, e.g. with the last known location.
         */
        public Optional<Location> currentLocation = Absent.instance();
        private final LocationRequestHandler requestHandler;
        private final Runnable removeUpdates;
        /**
         * Guarded by deliver's lock; once it is true, later updates and the timeout do nothing.
         */
        private boolean delivered = false;

        public LocationCallbackHolder(LocationClientProvider locationProvider, StateSettings threadRunner,
                LocationRequestHandler requestHandler, Runnable removeUpdates, int timeoutMs) {
            this.locationProvider = locationProvider;
            this.requestHandler = requestHandler;
            this.removeUpdates = removeUpdates;

            // The timeout counts from the request, and also covers a registration that failed.
            threadRunner.schedule(new Task() {
                @Override
                public void run() {
                    deliver();
                }
            }, timeoutMs);
        }

        public void onLocations(List<Location> locations) {
            // Each batch is merged with the fix held so far, so a good earlier fix is kept against
            // worse later ones.
            currentLocation = locationProvider.selectBestLocation(locations, currentLocation);
            // With BestLocationProvider, any non-empty batch leaves a fix, as does a seeded
            // currentLocation, so delivery happens on the first such update.
            if (!currentLocation.isAbsent()) {
                deliver();
            }
        }

        /**
         * synchronized, so even if the timeout and an update overlap, only the first caller sees
         * delivered false.
         */
        private synchronized void deliver() {
            if (delivered) {
                return;
            }
            delivered = true;

            Optional<LocationFix> fix;
            if (currentLocation.isAbsent()) {
                fix = Absent.instance();
            } else {
                Location location = currentLocation.get();
                // Only latitude, longitude and accuracy are passed on; the time and other Location
                // data are dropped.
                fix = new Present<>(new LocationFix(location.getLatitude(), location.getLongitude(), location.getAccuracy()));
            }

            // removeUpdates runs even if the handler throws, so the update stream is ended after
            // the one delivery.
            try {
                requestHandler.onLocation(fix);
            } finally {
                removeUpdates.run();
            }
        }
    }
}
