// Stand-in for Play services' LocationRequest: how often and how precisely to get locations.
package com.google.android.gms.location;

public final class LocationRequest {
    /** The same numbers as android.location.LocationRequest's QUALITY_* values. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;

    private long intervalMs = 60 * 60 * 1000L;
    private long fastestIntervalMs = -1;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long maxWaitTimeMs;
    private float smallestDisplacementM;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long ms) {
        intervalMs = ms;
        return this;
    }

    /**
     * Takes any value: a negative one leaves no fastest interval for toAndroidRequest, where Play
     * services throws IllegalArgumentException.
     */
    public LocationRequest setFastestInterval(long ms) {
        fastestIntervalMs = ms;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setMaxWaitTime(long ms) {
        maxWaitTimeMs = ms;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacementM = meters;
        return this;
    }

    /** The same request in Android's terms, for LocationManager. */
    android.location.LocationRequest toAndroidRequest() {
        android.location.LocationRequest.Builder builder = new android.location.LocationRequest.Builder(intervalMs)
                .setQuality(priority)
                .setMinUpdateDistanceMeters(smallestDisplacementM)
                .setMaxUpdateDelayMillis(maxWaitTimeMs);
        if (fastestIntervalMs >= 0) {
            builder.setMinUpdateIntervalMillis(Math.min(fastestIntervalMs, intervalMs));
        }
        return builder.build();
    }
}
