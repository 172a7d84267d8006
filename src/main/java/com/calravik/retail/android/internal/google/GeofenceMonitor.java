/*
 * Registers circular geofences with the Play Services geofencing API and turns their broadcasts
 * into listener calls. startMonitoring merges explicit and warm-up regions and caps how many are
 * kept. It then removes every geofence tied to the shared pending intent and only afterwards adds
 * two loaded-area geofences centred on the fix, plus one per kept region. Transition broadcasts
 * return through that same pending intent to handleIntent, which reports enter and exit events to
 * the listener given to setListener. Each asynchronous Play Services call is bracketed by
 * callback.begin and a callback.end in its result handler, run through the GoogleThreadRunner.
 */
package com.calravik.retail.android.internal.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.calravik.retail.android.PlotBroadcastHandler;
import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.services.HandlerListener;
import com.calravik.retail.android.internal.services.RegionMonitor;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.notifications.BroadcastSender;
import com.calravik.retail.android.internal.storage.DatabaseHelper;
import com.calravik.retail.android.internal.util.FeatureFlag;
import com.calravik.retail.android.internal.util.Geo;
import com.calravik.retail.android.internal.util.LogContext;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Monitors regions and the loaded area with the Google Play Services geofencing API.
 */
public final class GeofenceMonitor implements IntentHandler, RegionMonitor {
    /**
     * Receives geofence triggers; handleIntent calls it without a null check, so setListener must
     * run before any transition intent arrives.
     */
    private HandlerListener listener;

    private GeofencingApi geofencingApi;
    /**
     * Built lazily by getPendingIntent and cleared by stop; adds and removes pass this same
     * instance, so a removal targets the geofences that were added.
     */
    private PendingIntent pendingIntent;
    private GoogleApiClientProvider clientProvider;
    private Settings settings;
    final Context context;
    private FeatureFlag permissionChecker;
    private final DatabaseHelper databaseHelper;
    private BroadcastSender contexts;
    GoogleThreadRunner resultRunner;

    public GeofenceMonitor(final Context context, final GoogleApiClientProvider clientProvider,
                           final Settings settings, GoogleThreadRunner resultRunner,
                           FeatureFlag permissionChecker, DatabaseHelper databaseHelper,
                           BroadcastSender contexts) {
        this.context = context;
        this.clientProvider = clientProvider;
        this.settings = settings;
        this.resultRunner = resultRunner;
        this.permissionChecker = permissionChecker;
        this.databaseHelper = databaseHelper;
        this.contexts = contexts;
    }

    @Override
    public final Collection<String> getActions() {
        // This action string matches the one put on the intent in getPendingIntent, so geofence
        // broadcasts are routed back to this handler.
        return Collections.singleton("plot.GeofenceIntentHandler.geofenceTrigger");
    }

    @Override
    public final void handleIntent(final Intent intent, final CompletionCallback callback) {
        String action = intent.getAction();

        if (!"plot.GeofenceIntentHandler.geofenceTrigger".equals(action)) {
            return;
        }

        // Activity is recorded before the error check, so even a failed geofencing event counts.
        databaseHelper.markActive();

        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An error event carries no usable transition; it is logged with a readable message, and
        // neither the listener nor the callback is touched.
        if (geofencingEvent.hasError()) {
            final int errorCode = geofencingEvent.getErrorCode();
            String error;
            switch (errorCode) {
                case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                    error = "Geofence is not available.";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                    error = "Monitoring too many geofences with google play services.";
                    break;
                case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    error = "Too many pending intents for geofencing service.";
                    break;
                default:
                    error = "Unknown google play services geofencing error.";
            }
            Logger.logError(context, "BasicGoogleMonitoringService", "%s", error);
            return;
        }

        final int transition = geofencingEvent.getGeofenceTransition();
        // Dwell and any other transitions are ignored. Exits from the two loaded-area geofences
        // also pass this check, so leaving the loaded area reaches the listener as well.
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            final List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();

            Set<String> geofenceIds = new HashSet<>();
            for (Geofence geofence : geofences) {
                String requestId = geofence.getRequestId();
                if ("loaded_area_small".equals(requestId) || "loaded_area_big".equals(requestId)) {
                    // loaded area geofences are not regions
                    continue;
                }
                geofenceIds.add(requestId);
            }

            // The trigger is created for this one intent and released right after the listener
            // returns, so release must stay after onGeofenceTriggered.
            final Optional<BeaconRegion> trigger = contexts.createContext(TriggerType.TRIGGER_GEOFENCE, getClass());

            listener.onGeofenceTriggered(callback, trigger);

            contexts.releaseContext(trigger);
        }
    }

    /**
     * Returns the largest centre-to-centre distance from the reference to any region, truncated to
     * int; region radii are not added, and an empty list yields 0.
     */
    private static int maxDistance(final Coordinate reference, final List<Region> regions) {
        double max = 0;
        for (Region region: regions) {
            double distance = Geo.distance(reference, region.center);
            if (distance > max) {
                max = distance;
            }
        }
        return (int) max;
    }

    /**
     * Loaded-area geofences fire only on exit, signalling that the device has left the area the
     * regions were chosen around; their two request ids are the ones handleIntent skips.
     */
    private static Geofence createLoadedAreaGeofence(final Coordinate center, final int radiusMeters, boolean big) {
        String requestId = big ? "loaded_area_big" : "loaded_area_small";
        return new Geofence.Builder().
                setRequestId(requestId).
                setCircularRegion(center.getLatitude(), center.getLongitude(), radiusMeters).
                setExpirationDuration(Geofence.NEVER_EXPIRE).
                setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).
                build();
    }


    private List<Geofence> buildGeofences(final Coordinate center, final List<Region> regions, final HashMap<String, Integer> regionIdToTransition) {
        final List<Geofence> geofences = new ArrayList<>();

        // With no regions the loaded area falls back to 100000, and the big one becomes
        // max(300000, 2000) = 300000.
        int radiusMeters = regions.isEmpty() ? 100000 : maxDistance(center, regions);

        // Floor of 250 so the loaded area is never tiny when all regions sit near the fix.
        radiusMeters = Math.max(250, radiusMeters);
        // The stored radius is the small loaded-area radius after the floor is applied.
        settings.setLoadedAreaRadius(radiusMeters);

        // Example: if the farthest region centre is 80 away, the small radius is max(250, 80) =
        // 250 and the big one max(750, 2000) = 2000.
        int bigRadiusMeters = Math.max(radiusMeters * 3, 2000);

        Geofence loadedAreaSmall = createLoadedAreaGeofence(center, radiusMeters, false);
        geofences.add(loadedAreaSmall);

        Geofence loadedAreaBig = createLoadedAreaGeofence(center, bigRadiusMeters, true);
        geofences.add(loadedAreaBig);

        for (final Region region : regions) {
            int transition = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
            // Regions missing from the map get both enter and exit; startMonitoring puts every
            // region it passes into the map, so the map decides each transition.
            if (regionIdToTransition.containsKey(region.getId())) {
                transition = regionIdToTransition.get(region.getId());
            }
            geofences.add(new Geofence.Builder().
                    setRequestId(region.getId()).
                    setCircularRegion(region.center.getLatitude(), region.center.getLongitude(), region.radius).
                    setExpirationDuration(Geofence.NEVER_EXPIRE).
                    setTransitionTypes(transition).
                    build());
        }

        return geofences;
    }

    /**
     * Prefers the field when it is non-null, otherwise the static LocationServices.GeofencingApi
     * instance.
     */
    GeofencingApi getGeofencingApi() {
        if (geofencingApi != null) {
            return geofencingApi;
        }

        return LocationServices.GeofencingApi;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means an equal intent reuses the same system
     * PendingIntent and updates its extras instead of creating a second one.
     */
    PendingIntent getPendingIntent() {
        if (pendingIntent == null) {
            Intent intent = new Intent(
                    "plot.GeofenceIntentHandler.geofenceTrigger", null, context,
                    PlotBroadcastHandler.class);
            pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    @Override
    public final void stop(final CompletionCallback callback) {
        Optional<GoogleApiClient> clientOptional = clientProvider.getApiClient();
        // Without a client nothing is removed and callback.begin is never called, so the caller
        // sees no pending work.
        if (clientOptional.isAbsent()) {
            Logger.logError(context, "BasicGoogleMonitoringService",
                    "Failed to stop monitoring geofences. Google Play Services not available");
            return;
        }
        final GoogleApiClient client = clientOptional.get();

        // This begin pairs with the end in the result handler, which runs whether or not the
        // removal succeeded.
        callback.begin();
        removeGeofences(client, new GoogleThreadRunner.ResultHandler() {
            @Override
            public void handle(Object result) {
                Status status = (Status) result;
                callback.end();

                if (!status.isSuccess()) {
                    Logger.logError(context, "BasicGoogleMonitoringService",
                            "Failed to clear geofences: %s", status.getStatusMessage());
                }
            }

        });

        // removeGeofences has just called getPendingIntent, so the field is non-null here.
        // Cancelling and clearing it makes the next start build a fresh PendingIntent. This runs
        // as soon as the removal is queued, not after its result arrives.
        pendingIntent.cancel();
        pendingIntent = null;
    }

    /**
     * Removes geofences by pending intent, not by request id, so loaded-area and region geofences
     * registered by this monitor are cleared together.
     */
    private void removeGeofences(final GoogleApiClient client, final GoogleThreadRunner.ResultHandler<Status> resultHandler) {
        PendingResult<Status> pendingResult = getGeofencingApi()
                .removeGeofences(client, getPendingIntent());

        this.resultRunner
                .executeWithCallback(pendingResult, resultHandler);
    }

    @Override
    public final void setListener(HandlerListener listener) {
        this.listener = listener;
    }

    @Override
    public final void startMonitoring(final Optional<LocationFix> locationFix,
                                      final Optional<Collection<Region>> regionsOptional,
                                      final Optional<Collection<Region>> warmupRegionsOptional,
                                      final CompletionCallback callback) {

        // Any missing input ends the call silently, before callback.begin, so no work is reported
        // as started.
        if (locationFix.isAbsent()
                || regionsOptional.isAbsent()
                || warmupRegionsOptional.isAbsent()) {
            return;
        }

        List<Region> explicitRegions =
                new ArrayList<>(regionsOptional.get());

        // Warm-up ids are written after the explicit ones, so a region that appears in both lists
        // ends up exit-only.
        HashMap<String, Integer> regionIdToTransition = new HashMap<>();
        for (Region r : regionsOptional.get()) {
            regionIdToTransition.put(r.getId(), Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        }

        for (Region r : warmupRegionsOptional.get()) {
            regionIdToTransition.put(r.getId(), Geofence.GEOFENCE_TRANSITION_EXIT);
        }

        Collection<Region> warmupRegions = warmupRegionsOptional.get();
        // Explicit regions come first in the merged list, so when the cap below shortens it,
        // warm-up regions are dropped before explicit ones.
        explicitRegions.addAll(warmupRegions);

        int maxRegions = settings.getMaxGeofences().getOrElse(100);
        int maxToStart = maxRegions - 2; // 2 is reserved for loaded area geofences.
        // Example: a limit of 100 allows 98 regions; a limit of 3 gives 1, which is raised to 2,
        // so four geofences are requested in total.
        maxToStart = Math.max(maxToStart, 2);
        int availableRegions = Math.min(explicitRegions.size(), maxToStart);

        // subList is a view over explicitRegions, which is not modified afterwards.
        final List<Region> activeRegions = explicitRegions.subList(0, availableRegions);
        final Coordinate center = locationFix.get();

        // The permission check comes after the region work but before any Play Services call, so a
        // denied permission leaves existing geofences untouched.
        if (!permissionChecker.isEnabled()) {
            Logger.log(context, LogContext.none(), "BasicGoogleMonitoringService", "No permission granted for using location services. Not monitoring geofences.");
            return;
        }

        Optional<GoogleApiClient> clientOptional = clientProvider.getApiClient();
        if (clientOptional.isAbsent()) {
            Logger.logError(context, "BasicGoogleMonitoringService", "Failed to monitor geofences. Google Play Services not available");
            return;
        }
        final GoogleApiClient client = clientOptional.get();

        final List<Geofence> geofences = buildGeofences(center, activeRegions, regionIdToTransition);

        // This begin is matched by exactly one end: in the removal failure branch below, or in
        // startCallback once the add result arrives.
        callback.begin();
        final GoogleThreadRunner.ResultHandler startCallback = new GoogleThreadRunner.ResultHandler() {
            @Override
            public void handle(Object result) {
                Status status = (Status) result;
                callback.end();

                if (!status.isSuccess()) {
                    Logger.logError(context, "BasicGoogleMonitoringService",
                            "Failed to start monitoring for geofences: %s",
                            status.getStatusMessage());
                }
            }
        };

        // Removal runs first so that geofences from an earlier start, including regions no longer
        // listed, do not linger; the add is issued only from removal's success branch.
        removeGeofences(client, new GoogleThreadRunner.ResultHandler() {
            @Override
            public void handle(Object result) {
                Status status = (Status) result;
                if (status.isSuccess()) {
                    if (geofences.isEmpty()) {
                        startCallback.handle(new Status(0));
                        return;
                    }

                    // No initial-trigger flags are set, so being inside a geofence when it is
                    // registered does not fire an enter event.
                    GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                            .addGeofences(geofences)
                            .setInitialTrigger(0)
                            .build();

                    PendingResult<Status> pendingResult = GeofenceMonitor.this.getGeofencingApi().addGeofences(client,
                            geofencingRequest, GeofenceMonitor.this.getPendingIntent());

                    GeofenceMonitor.this.resultRunner.executeWithCallback(pendingResult, startCallback);
                } else {
                    callback.end();
                    Logger.logError(context, "BasicGoogleMonitoringService",
                            "Failed to remove geofences: %s", status.getStatusMessage());
                }
            }
        });
    }
}
