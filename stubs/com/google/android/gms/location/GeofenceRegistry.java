// Stand-in for Play services' geofencing service: keeps geofences by request id and fires their PendingIntent on enter and exit.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches every location LocationManager delivers while geofences are registered, so a location simulated on
 * Robolectric's location shadow drives the transitions; checkLocation is the same check, for a host to call directly.
 */
public final class GeofenceRegistry implements GeofencingApi {
    static final int MAX_GEOFENCES = 100;

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        final long expiresAtMs;
        Boolean inside; // unknown until the first location

        Fence(Geofence geofence, PendingIntent pendingIntent, int initialTrigger, long expiresAtMs) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
            this.expiresAtMs = expiresAtMs;
        }
    }

    private static Context app;
    private static final Map<String, Fence> fences = new LinkedHashMap<>();
    private static LocationListener listener;

    @Override
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        // No location permission is checked here, while Play services throws SecurityException
        // without ACCESS_FINE_LOCATION.
        Context context = FusedLocationProvider.contextOf(client);
        synchronized (GeofenceRegistry.class) {
            bind(context);
            LocationManager locationManager = app.getSystemService(LocationManager.class);
            if (!locationManager.isLocationEnabled()) {
                return result(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, "Location is turned off");
            }
            Set<String> ids = new HashSet<>(fences.keySet());
            for (Geofence geofence : request.geofences) {
                ids.add(geofence.getRequestId());
            }
            if (ids.size() > MAX_GEOFENCES) {
                return result(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES, ids.size() + " geofences, at most " + MAX_GEOFENCES);
            }
            long now = SystemClock.elapsedRealtime();
            List<Fence> added = new ArrayList<>();
            for (Geofence geofence : request.geofences) {
                long expiresAt = geofence.expirationDurationMs < 0 ? Long.MAX_VALUE : now + geofence.expirationDurationMs;
                Fence fence = new Fence(geofence, pendingIntent, request.initialTrigger, expiresAt);
                fences.put(geofence.getRequestId(), fence);
                added.add(fence);
            }
            if (listener == null) {
                listen(locationManager);
            }
            // Where the device is now decides each new geofence's starting side (and any initial trigger).
            Location last = FusedLocationProvider.lastLocation(locationManager);
            // Initial triggers are sent here, before addGeofences returns, while Play services
            // sends them later, from its own process.
            if (last != null) {
                check(added, last);
            }
        }
        return result(0, null);
    }

    @Override
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Context context = FusedLocationProvider.contextOf(client);
        synchronized (GeofenceRegistry.class) {
            bind(context);
            removeFor(pendingIntent);
            stopListeningIfEmpty();
        }
        return result(0, null);
    }

    /**
     * Host hook: checks a location against the registered geofences and fires each PendingIntent once per
     * transition with the geofences that made it (also called for every location LocationManager delivers).
     */
    public static synchronized void checkLocation(Context context, Location location) {
        bind(context);
        long now = SystemClock.elapsedRealtime();
        for (Iterator<Fence> it = fences.values().iterator(); it.hasNext(); ) {
            if (now >= it.next().expiresAtMs) {
                it.remove();
            }
        }
        check(new ArrayList<>(fences.values()), location);
        stopListeningIfEmpty();
    }

    private static void check(List<Fence> toCheck, Location location) {
        Map<PendingIntent, Map<Integer, ArrayList<Geofence>>> due = new LinkedHashMap<>();
        for (Fence fence : toCheck) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    fence.geofence.latitude, fence.geofence.longitude, distance);
            boolean inside = distance[0] <= fence.geofence.radiusMeters;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            // The initial trigger mask uses the transition values: ENTER reports being inside at the first location.
            boolean crossed = fence.inside == null ? (fence.initialTrigger & transition) != 0 : fence.inside != inside;
            fence.inside = inside;
            if (crossed && (fence.geofence.transitionTypes & transition) != 0) {
                due.computeIfAbsent(fence.pendingIntent, k -> new LinkedHashMap<>())
                        .computeIfAbsent(transition, k -> new ArrayList<>()).add(fence.geofence);
            }
        }
        for (Map.Entry<PendingIntent, Map<Integer, ArrayList<Geofence>>> entry : due.entrySet()) {
            for (Map.Entry<Integer, ArrayList<Geofence>> event : entry.getValue().entrySet()) {
                fire(entry.getKey(), new Intent()
                        .putExtra(GeofencingEvent.EXTRA_TRANSITION, (int) event.getKey())
                        .putExtra(GeofencingEvent.EXTRA_GEOFENCES, event.getValue()));
            }
        }
    }

    /** Location turned off: like the real service, tell each PendingIntent and drop its geofences. */
    private static synchronized void onSourcesOff() {
        Set<PendingIntent> pendingIntents = new HashSet<>();
        for (Fence fence : fences.values()) {
            pendingIntents.add(fence.pendingIntent);
        }
        fences.clear();
        for (PendingIntent pendingIntent : pendingIntents) {
            fire(pendingIntent, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        }
        stopListeningIfEmpty();
    }

    private static void fire(PendingIntent pendingIntent, Intent fillIn) {
        try {
            pendingIntent.send(app, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            removeFor(pendingIntent);
        }
    }

    private static void removeFor(PendingIntent pendingIntent) {
        for (Iterator<Fence> it = fences.values().iterator(); it.hasNext(); ) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
    }

    private static void listen(final LocationManager locationManager) {
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                checkLocation(app, location);
            }

            @Override
            public void onProviderDisabled(String provider) {
                if (!FusedLocationProvider.anySourceEnabled(locationManager)) {
                    onSourcesOff();
                }
            }
        };
        android.location.LocationRequest everyFix = new android.location.LocationRequest.Builder(0).build();
        FusedLocationProvider.requestFromSources(locationManager, everyFix, app.getMainExecutor(), listener);
    }

    private static void stopListeningIfEmpty() {
        if (fences.isEmpty() && listener != null) {
            app.getSystemService(LocationManager.class).removeUpdates(listener);
            listener = null;
        }
    }

    /** The registry belongs to one application; another one (a new test's) starts from none. */
    private static void bind(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (application != app) {
            fences.clear();
            listener = null;
            app = application;
        }
    }

    private static PendingResult<Status> result(int code, String message) {
        return new PendingResult<>(new Status(code, message));
    }
}
