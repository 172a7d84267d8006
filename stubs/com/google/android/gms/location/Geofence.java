// Stand-in for Play services' Geofence: a circle to watch for entering and leaving, named by its request id.
package com.google.android.gms.location;

import java.io.Serializable;

/**
 * Geofence is a Serializable class here, so that GeofencingEvent can carry it as an intent extra,
 * while in Play services Geofence is an interface.
 */
public final class Geofence implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    /**
     * There is no GEOFENCE_TRANSITION_DWELL here; Play services defines it as 4.
     */
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radiusMeters = -1;
        /**
         * This defaults to never expiring, while Play services' builder throws when no expiration
         * duration is set.
         */
        private long expirationDurationMs = NEVER_EXPIRE;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radiusMeters = radiusMeters;
            return this;
        }

        /** Milliseconds from when it is added, or NEVER_EXPIRE. */
        public Builder setExpirationDuration(long durationMs) {
            this.expirationDurationMs = durationMs;
            return this;
        }

        /** A mask of GEOFENCE_TRANSITION_* values. */
        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (radiusMeters <= 0) {
                throw new IllegalArgumentException("Circular region not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transition types not set.");
            }
            return new Geofence(this);
        }
    }

    private final String requestId;
    final double latitude;
    final double longitude;
    final float radiusMeters;
    final long expirationDurationMs;
    final int transitionTypes;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radiusMeters = builder.radiusMeters;
        expirationDurationMs = builder.expirationDurationMs;
        transitionTypes = builder.transitionTypes;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence{" + requestId + " " + latitude + "," + longitude + " r=" + radiusMeters + "}";
    }
}
