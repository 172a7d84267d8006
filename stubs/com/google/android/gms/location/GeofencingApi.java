// Stand-in for Play services' GeofencingApi: registers and removes geofences.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Geofences can be removed only by PendingIntent here; Play services can also remove them by a
 * list of request ids.
 */
public interface GeofencingApi {
    PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent);

    /** Removes every geofence added with that PendingIntent, before it returns. */
    PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent);
}
