// Stand-in for Play services' GeofencingRequest: geofences to add, and which transitions to report at once.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingRequest {
    public static final class Builder {
        private final List<Geofence> geofences = new ArrayList<>();
        /**
         * Left unset this stays 0, reporting nothing at the first location, unlike Play services,
         * whose default reports enter and dwell.
         */
        private int initialTrigger;

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        /** A mask of GEOFENCE_TRANSITION_* values reported from the first location; 0 for none. */
        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public GeofencingRequest build() {
            if (geofences.isEmpty()) {
                throw new IllegalArgumentException("No geofence has been added to this request.");
            }
            return new GeofencingRequest(this);
        }
    }

    final List<Geofence> geofences;
    final int initialTrigger;

    private GeofencingRequest(Builder builder) {
        geofences = Collections.unmodifiableList(new ArrayList<>(builder.geofences));
        initialTrigger = builder.initialTrigger;
    }
}
