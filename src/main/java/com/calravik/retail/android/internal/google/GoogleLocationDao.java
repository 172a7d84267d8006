/*
 * Gets one location fix for a request handler from the Google Play Services fused location
 * provider. With permission granted, a configured test location is returned first if the debug
 * flag is set. Otherwise it needs an API client, seeds the result with the last known location,
 * and requests updates on the main looper. Each batch of updates is passed on the threadRunner to
 * a LocationCallbackHolder, which also receives removeUpdatesTask and a 10000 value. An optional
 * Firebase Performance trace is started before the request and stopped after updates are handed
 * on.
 */
package com.calravik.retail.android.internal.google;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.perf.FirebasePerformance;
import com.calravik.retail.android.internal.StateSettings;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.notifications.Task;
import com.calravik.retail.android.internal.services.LocationClientProvider;
import com.calravik.retail.android.internal.services.LocationDao;
import com.calravik.retail.android.internal.services.LocationRequestHandler;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.FeatureFlag;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collections;

public final class GoogleLocationDao implements LocationDao {
    private final GoogleApiClientHolder clientProvider;
    /**
     * Typed StateSettings; its execute runs each update batch as a Task.
     */
    StateSettings threadRunner;
    GoogleThreadRunner resultRunner;
    LocationClientProvider locationProvider;
    private FeatureFlag locationPermission;
    private Settings settings;
    private Context context;
    final GeofenceTraces performanceTracer;

    public GoogleLocationDao(GoogleApiClientHolder clientProvider, StateSettings threadRunner, GoogleThreadRunner resultRunner, LocationClientProvider locationProvider, FeatureFlag locationPermission, Settings settings, Context context, GeofenceTraces performanceTracer) {
        this.clientProvider = clientProvider;
        this.threadRunner = threadRunner;
        this.resultRunner = resultRunner;
        this.locationProvider = locationProvider;
        this.locationPermission = locationPermission;
        this.settings = settings;
        this.context = context;
        this.performanceTracer = performanceTracer;
    }

    @Override
    public void requestLocation(final LocationRequestHandler requestHandler, Optional<BeaconRegion> triggerInfo) {
        if (locationPermission.isEnabled()) {
            Optional<LocationFix> testLocation = settings.getTestLocation();

            if (!testLocation.isEmpty()) {
                Optional<Boolean> debugFlag = settings.getDebugFlag();

                // An absent debug flag counts as false. In that case the test location is ignored
                // with a log entry and a real fix is requested.
                boolean debugEnabled = !debugFlag.isEmpty() && debugFlag.get();

                if (debugEnabled) {
                    requestHandler.onLocation(testLocation);

                    return;
                } else {
                    Logger.log(context, "GoogleLocationDao", "Ignoring test location. Debug flag not set in plotconfig.json.");
                }
            }

            Optional<GoogleApiClient> apiClient = clientProvider.getApiClient();

            // With no client, the handler is answered at once with Absent instead of waiting for
            // updates.
            if (apiClient.isEmpty()) {
                requestHandler.onLocation(Absent.instance());
                return;
            }

            LocationRequest locationRequest = LocationRequest.create();
            // Intervals are milliseconds: updates as fast as available, nominally every 100 ms.
            locationRequest.setFastestInterval(0);
            locationRequest.setInterval(100);

            int priority;
            // The emulator flag defaults to false when unset.
            if ( settings.getEmulatorFlag().getOrElse(false)) {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
                Logger.log(context, triggerInfo, "GoogleLocationDao", "Running on emulator so using high accuracy location");
            } else {
                priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            }
            locationRequest.setPriority(priority);
            // Updates may be batched, with at most 2500 ms of delay.
            locationRequest.setMaxWaitTime(2500);

            LocationUpdateCallback locationCallback = new LocationUpdateCallback(apiClient.get(), locationRequest, requestHandler);
            try {
                // Exceptions while starting the trace are swallowed, so tracing cannot stop the
                // location request.
                if (performanceTracer.enabled) {
                    performanceTracer.locationTrace = FirebasePerformance.getInstance().newTrace("get_location_trace");
                    performanceTracer.locationTrace.start();
                }
            } catch (Exception e) {
            }
            // getLastLocation may return null when nothing is cached. Otherwise the cached fix is
            // merged into the holder with selectBestLocation, so a candidate exists before fresh
            // updates arrive.
            Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(locationCallback.apiClient);
            LocationRequestHandler.LocationCallbackHolder holder = locationCallback.callbackHolder;
            if (lastLoc != null) {
                holder.currentLocation = holder.locationProvider.selectBestLocation(Collections.singletonList(lastLoc), holder.currentLocation);
            }
            // Results come in on the main looper and are moved to threadRunner in
            // onLocationResult. The request's status goes through resultRunner, which logs a
            // failed status.
            PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(locationCallback.apiClient, locationCallback.locationRequest, locationCallback, Looper.getMainLooper());
            resultRunner.execute(pendingResult);
        } else {
            // Without location permission, the handler is answered with Absent.
            requestHandler.onLocation(Absent.instance());
        }
    }

    /**
     * An inner class, because it uses the outer threadRunner, resultRunner, locationProvider and
     * performanceTracer.
     */
    private final class LocationUpdateCallback extends LocationCallback {
        /**
         * Holds the received locations and the request handler
         **/
        final LocationRequestHandler.LocationCallbackHolder callbackHolder;

        /**
         * The client is kept so removeUpdatesTask can unregister this same callback from the same
         * client.
         */
        final GoogleApiClient apiClient;
        final LocationRequest locationRequest;

        /**
         * Stops receiving location updates
         */
        private final Runnable removeUpdatesTask = new Runnable() {
            @Override
            public void run() {
                PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, LocationUpdateCallback.this);
                resultRunner.execute(pendingResult);
            }
        };

        LocationUpdateCallback(GoogleApiClient apiClient, LocationRequest locationRequest, LocationRequestHandler requestHandler) {
            this.apiClient = apiClient;
            // Field initializers run before the constructor body, so removeUpdatesTask is already
            // set when it is passed to the holder here.
            this.callbackHolder = new LocationRequestHandler.LocationCallbackHolder(locationProvider, threadRunner, requestHandler, removeUpdatesTask, 10000);
            this.locationRequest = locationRequest;
        }

        @Override
        public void onLocationResult(final LocationResult locationResult) {
            // Moves update processing off the main looper onto threadRunner, so the holder is
            // updated through that runner.
            threadRunner.execute(new Task() {
                @Override
                public void run() {
                    callbackHolder.onLocations(locationResult.getLocations());

                    try {
                        // locationTrace stays unset if starting the trace failed; the surrounding
                        // catch absorbs any exception from stopping it.
                        if (performanceTracer.enabled) {
                            performanceTracer.locationTrace.stop();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
}
