// Stand-in for Play services' LocationCallback: receives location updates; subclasses override what they need.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
