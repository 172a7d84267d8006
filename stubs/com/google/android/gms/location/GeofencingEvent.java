// Stand-in for Play services' GeofencingEvent: reads the transition, or the error, a geofence intent carries.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_ERROR = "com.google.android.gms.location.EXTRA_GEOFENCE_ERROR";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_GEOFENCE_TRANSITION";
    static final String EXTRA_GEOFENCES = "com.google.android.gms.location.EXTRA_TRIGGERING_GEOFENCES";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    @SuppressWarnings("unchecked")
    public static GeofencingEvent fromIntent(Intent intent) {
        // This stub reads the triggering geofences as a serialized ArrayList, empty when the extra
        // is missing, while the Play services class reads them as parcelables.
        ArrayList<Geofence> geofences = (ArrayList<Geofence>) intent.getSerializableExtra(EXTRA_GEOFENCES);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                geofences == null ? Collections.<Geofence>emptyList() : geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    /** A GeofenceStatusCodes value, or -1. */
    public int getErrorCode() {
        return errorCode;
    }

    /** A GEOFENCE_TRANSITION_* value, or -1. */
    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
