/*
 * Requests batched fused-location updates from Play Services, delivered by broadcast, and forwards
 * them, or a configured test location, to the BaseTrigger dispatch path. requestLocationUpdates is
 * throttled to once a minute, sizes the minimum displacement from the largest region radius and
 * registers a broadcast PendingIntent; stop unregisters an equal PendingIntent. handleIntent
 * accepts the SLC broadcast and a test-location action. When test location is enabled and set, it
 * dispatches an SLC trigger instead of the real locations. Each Play Services call brackets its
 * asynchronous result with callback.begin and callback.end.
 */
package com.calravik.retail.android.internal.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.trigger.BaseTrigger;
import com.calravik.retail.android.internal.services.LocationClientProvider;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.notifications.BroadcastSender;
import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.util.FeatureFlag;
import com.calravik.retail.android.internal.util.LogContext;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Google Play Services based SLC trigger.
 *
 */
public final class SlcTrigger extends BaseTrigger {


    private final DatabaseHelper databaseHelper;
    private BroadcastSender contexts;
    private LocationClientProvider locationFilter;
    private GoogleApiClientHolder clientHolder;
    private GoogleThreadRunner resultRunner;
    private FeatureFlag permissionChecker;
    private Settings settings;
    private Clock clock;
    /**
     * Set at construction and after each issued request, so no request is sent during the first
     * minute after construction either.
     */
    private long lastRequestTime;

    public SlcTrigger(final Context context, final GoogleApiClientHolder clientHolder,
                      final Settings settings, final LocationClientProvider locationFilter,
                      final GoogleThreadRunner resultRunner, final Clock clock,
                      final FeatureFlag permissionChecker, DatabaseHelper databaseHelper,
                      BroadcastSender contexts) {
        super(context, settings, contexts);
        Preconditions.checkNotNull(clientHolder);
        Preconditions.checkNotNull(locationFilter);
        Preconditions.checkNotNull(resultRunner);
        Preconditions.checkNotNull(clock);
        Preconditions.checkNotNull(permissionChecker);

        this.clientHolder = clientHolder;
        this.locationFilter = locationFilter;
        this.resultRunner = resultRunner;
        this.permissionChecker = permissionChecker;
        this.settings = settings;
        this.clock = clock;
        lastRequestTime = clock.currentTimeMillis();
        this.databaseHelper = databaseHelper;
        this.contexts = contexts;
    }

    @Override
    public Collection<String> getActions() {
        // The first action is the one set on createPendingIntent's intent, so location broadcasts
        // come back here; the second is not sent by this class.
        return Arrays.asList("com.calravik.google-slc", "plot.testLocation");
    }

    private void handleLocations(LocationResult locationResult, CompletionCallback callback) {
        List<Location> locations = locationResult.getLocations();
        // The whole batch goes to the filter with Float.MAX_VALUE as its second argument, and the
        // filter's pick goes to handleBestLocation.
        handleBestLocation(locationFilter.findBestLocation(locations, Float.MAX_VALUE), callback);
    }

    /**
     * Built anew on each call. With the same action, component and request code it matches the
     * existing system PendingIntent, so stop can remove what requestLocationUpdates registered.
     */
    private PendingIntent createPendingIntent() {
        Intent slcIntent = new Intent(
                "com.calravik.google-slc", null, context,
                PlotBroadcastHandler.class);
        return PendingIntent.getBroadcast(context, 0, slcIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void requestLocationUpdates(final int maxRegionRadius, final CompletionCallback callback) {
        // skip when the last request was less than 1 min ago
        if (clock.currentTimeMillis() - lastRequestTime < 60 * 1000) {
            return;
        }

        // Updates arrive at most every 6 minutes, aim for one every 2 hours, and may be held for
        // up to 1 minute to be batched, which is why handleLocations receives a list.
        LocationRequest request = LocationRequest.create();
        request.setFastestInterval(6 * 60 * 1000); // 6min
        request.setInterval(2 * 60 * 60 * 1000); // 2h
        request.setPriority(settings.getHighAccuracyEnabled().getOrElse(false) ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_LOW_POWER);
        request.setMaxWaitTime(60 * 1000); // 1min

        // Example: a largest radius of 1000 gives 500; a radius of 300 gives 150, which is raised
        // to the 250 floor.
        float smallestDisplacement = Math.max(maxRegionRadius * 0.5f, 250f);
        request.setSmallestDisplacement(smallestDisplacement);

        // The request is built before this check, but nothing is sent and lastRequestTime is not
        // updated when permission or the client is missing, so the next call tries again without
        // waiting for the throttle.
        if (!permissionChecker.isEnabled()) {
            Logger.log(context, LogContext.none(), "GoogleSlcTrigger", "Cannot register for location updates, because no permission has been granted");
            return;
        }

        Optional<GoogleApiClient> clientOptional = clientHolder.getApiClient();
        if (clientOptional.isAbsent()) {
            return;
        }
        GoogleApiClient client = clientOptional.get();

        PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.requestLocationUpdates(client, request, createPendingIntent());
        // This begin is paired with the end in the finally block, which runs even if logging
        // throws.
        callback.begin();
        resultRunner.executeWithCallback(pendingResult, new GoogleThreadRunner.ResultHandler() {
            @Override
            public void handle(Object result) {
                Status status = (Status) result;
                try {
                    if (!status.isSuccess()) {
                        Logger.logError(context, "GoogleSlcTrigger",
                                "Failed to start SLC monitoring: %s",
                                status.getStatusMessage());
                    }
                } finally {
                    callback.end();
                }
            }
        });

        // Recorded when the request is queued, not when its result arrives, so a failed request
        // still blocks retries for a minute.
        lastRequestTime = clock.currentTimeMillis();
    }

    @Override
    public void handleIntent(final Intent intent, final CompletionCallback callback) {
        String action = intent.getAction();

        // Activity is recorded for every intent, including actions this trigger does not handle.
        databaseHelper.markActive();

        if ("com.calravik.google-slc".equals(action)) {
            boolean useTestLocation = settings.getTestLocationEnabled().getOrElse(false);
            // With test location enabled and set, any real LocationResult in the intent is ignored
            // for this broadcast.
            if (useTestLocation) {
                Optional<LocationFix> location = settings.getTestLocation();
                if (!location.isAbsent()) {
                    Optional<BeaconRegion> trigger = contexts
                            .createContext(TriggerType.TRIGGER_SLC, this.getClass());
                    dispatch(callback, trigger);
                    return;
                }
            }
            // An SLC broadcast that carries no location result does nothing.
            if (LocationResult.hasResult(intent)) {
                LocationResult locationResult = LocationResult.extractResult(intent);
                handleLocations(locationResult, callback);
            }
        } else if ("plot.testLocation".equals(action)) {
            boolean enabled = settings.getTestLocationEnabled().getOrElse(false);
            if (enabled) {
                Optional<LocationFix> location = settings.getTestLocation();
                if (!location.isAbsent()) {
                    Optional<BeaconRegion> trigger = contexts
                            .createContext(TriggerType.TRIGGER_SLC, this.getClass());
                    dispatch(callback, trigger);
                }
            }
        }
    }

    @Override
    public void stop(final CompletionCallback callback) {
        // Without permission or a client, nothing is removed and callback.begin is never called.
        if (!permissionChecker.isEnabled()) {
            return;
        }
        Optional<GoogleApiClient> clientOptional = clientHolder.getApiClient();
        if (clientOptional.isAbsent()) {
            return;
        }
        GoogleApiClient client = clientOptional.get();

        PendingResult<Status> pendingResult = LocationServices.FusedLocationApi.removeLocationUpdates(client, createPendingIntent());
        callback.begin();

        resultRunner.executeWithCallback(pendingResult, new GoogleThreadRunner.ResultHandler() {
            @Override
            public void handle(Object result) {
                Status status = (Status) result;
                try {
                    if (!status.isSuccess()) {
                        Logger.logError(context, "GoogleSlcTrigger",
                                "Failed to stop SLC monitoring: %s",
                                status.getStatusMessage());
                    }
                } finally {
                    callback.end();
                }
            }
        });
    }
}
