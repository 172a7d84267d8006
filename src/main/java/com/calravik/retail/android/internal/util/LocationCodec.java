/*
 * Parses a colon-separated stored location back into a LocationFix, returning Absent instead of
 * throwing on malformed text.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.model.LocationFix;

/**
 * Reads a location stored as "latitude:longitude:accuracy", e.g. "52.37:4.89:25.0".
 */
public final class LocationCodec {

    private LocationCodec() {
    }

    /**
     * Absent for "", null, or text that is not three numbers.
     */
    public static Optional<LocationFix> decode(String text) {
        if (text == null) {
            return Absent.instance();
        }
        String[] parts = text.split(":");
        // Example: "52.37:4.89" has two parts and is rejected. String.split drops trailing empty
        // parts, so "52.37:4.89:25.0:" still counts as three.
        if (parts.length != 3) {
            return Absent.instance();
        }
        try {
            // parseDouble and parseFloat also accept forms such as "NaN" or numbers with
            // surrounding spaces, so such text decodes as present.
            return new Present<>(new LocationFix(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                    Float.parseFloat(parts[2])));
        } catch (NumberFormatException e) {
            return Absent.instance();
        }
    }
}
