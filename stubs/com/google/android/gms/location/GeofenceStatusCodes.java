// Stand-in for Play services' GeofenceStatusCodes: why geofencing failed.
package com.google.android.gms.location;

public final class GeofenceStatusCodes {
    /** Location is off: geofences are refused, and the registered ones dropped. */
    public static final int GEOFENCE_NOT_AVAILABLE = 1000;
    /** More geofences than GeofenceRegistry.MAX_GEOFENCES. */
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;
    /**
     * GeofenceRegistry never returns this code; Play services returns it past five PendingIntents.
     */
    public static final int GEOFENCE_TOO_MANY_PENDING_INTENTS = 1002;

    private GeofenceStatusCodes() {
    }
}
