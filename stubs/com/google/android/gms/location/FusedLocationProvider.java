// Stand-in for Play services' fused location provider, built on LocationManager: it fuses every active provider.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class FusedLocationProvider implements FusedLocationProviderApi {
    /** How to stop each registration, by the PendingIntent or LocationCallback it was made with. */
    private final Map<Object, Runnable> registrations = new HashMap<>();

    static Context contextOf(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected to " + LocationServices.API);
        }
        return client.getContext();
    }

    /** The fused provider's sources: every provider but the passive one, enabled or not (LocationManager waits). */
    static List<String> sources(LocationManager locationManager) {
        List<String> sources = new ArrayList<>(locationManager.getAllProviders());
        sources.remove(LocationManager.PASSIVE_PROVIDER);
        return sources;
    }

    static void requestFromSources(LocationManager locationManager, android.location.LocationRequest request,
                                   Executor executor, LocationListener listener) {
        for (String provider : sources(locationManager)) {
            // Each provider delivers to the same listener on its own, so callers get every
            // provider's fixes one by one, while Play services merges its sources into one fused
            // stream at the requested interval.
            locationManager.requestLocationUpdates(provider, request, executor, listener);
        }
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        return lastLocation(contextOf(client).getSystemService(LocationManager.class));
    }

    /** The newest location any provider knows, or null. */
    static Location lastLocation(LocationManager locationManager) {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || isNewer(location, newest))) {
                newest = location;
            }
        }
        return newest;
    }

    private static boolean isNewer(Location location, Location than) {
        if (location.getElapsedRealtimeNanos() != than.getElapsedRealtimeNanos()) {
            return location.getElapsedRealtimeNanos() > than.getElapsedRealtimeNanos();
        }
        return location.getTime() > than.getTime();
    }

    @Override
    public LocationAvailability getLocationAvailability(GoogleApiClient client) {
        LocationManager locationManager = contextOf(client).getSystemService(LocationManager.class);
        return new LocationAvailability(anySourceEnabled(locationManager) && locationManager.isLocationEnabled());
    }

    static boolean anySourceEnabled(LocationManager locationManager) {
        for (String provider : sources(locationManager)) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /** Fires the PendingIntent with each batch of locations, as LocationResult.extractResult reads them. */
    @Override
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final PendingIntent callbackIntent) {
        final Context context = contextOf(client);
        return register(callbackIntent, context, request, context.getMainExecutor(), locations -> {
            try {
                callbackIntent.send(context, 0, LocationResult.create(locations).toFillInIntent());
            } catch (PendingIntent.CanceledException e) {
                remove(callbackIntent);
            }
        });
    }

    /** Calls the callback with each batch of locations on the given looper. */
    @Override
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationCallback callback, Looper looper) {
        Handler handler = new Handler(looper);
        return register(callback, contextOf(client), request, handler::post,
                locations -> callback.onLocationResult(LocationResult.create(locations)));
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        contextOf(client);
        remove(callbackIntent);
        return new PendingResult<>(new Status(0));
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
        contextOf(client);
        remove(callback);
        return new PendingResult<>(new Status(0));
    }

    /** A new request with the same PendingIntent or callback replaces the earlier one. */
    private synchronized PendingResult<Status> register(Object key, Context context, LocationRequest request,
                                                        Executor executor, final Consumer<List<Location>> sink) {
        remove(key);
        final LocationManager locationManager = context.getSystemService(LocationManager.class);
        final LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                sink.accept(Collections.singletonList(location));
            }

            @Override
            public void onLocationChanged(List<Location> locations) {
                sink.accept(locations);
            }
        };
        requestFromSources(locationManager, request.toAndroidRequest(), executor, listener);
        registrations.put(key, () -> locationManager.removeUpdates(listener));
        return new PendingResult<>(new Status(0));
    }

    private synchronized void remove(Object key) {
        Runnable stop = registrations.remove(key);
        if (stop != null) {
            stop.run();
        }
    }
}
