/*
 * Wraps Android's Location.distanceBetween to give the distance in meters between two Coordinate
 * values.
 */
package com.calravik.retail.android.internal.util;

import android.location.Location;

import com.calravik.retail.android.internal.model.Coordinate;

/**
 * Distances between points on the earth.
 */
public final class Geo {

    private Geo() {
    }

    /**
     * The distance in meters between two points.
     */
    public static double distance(Coordinate from, Coordinate to) {
        // distanceBetween writes the distance into slot 0; a one-element array requests no
        // bearings.
        float[] results = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), results);
        // The result has float precision, widened to double.
        return results[0];
    }

    public static double distanceMeters(Coordinate from, Coordinate to) {
        return distance(from, to);
    }
}
