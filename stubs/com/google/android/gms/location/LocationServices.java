// Stand-in for Play services' LocationServices: the fused location and geofencing entry points.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProvider();
    public static final GeofencingApi GeofencingApi = new GeofenceRegistry();

    private LocationServices() {
    }
}
