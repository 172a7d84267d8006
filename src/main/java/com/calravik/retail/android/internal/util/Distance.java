/*
 * Geometry helpers for regions. Distances run from a region's center to a fix through Geo, and
 * partition sorts a region the location is inside into one of three sets owned by the caller,
 * based on its trigger and its dwell.
 */
package com.calravik.retail.android.internal.util;

import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Region;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Distances from regions, and the sorting of regions a location is inside.
 */
public final class Distance {

    private Distance() {
    }

    /**
     * The distance in meters from the region's center to the fix.
     */
    public static double distance(Region region, LocationFix locationFix) {
        // Geo returns a float in meters, widened here to double.
        return Geo.distance(region.center, locationFix);
    }

    public static double between(Region region, LocationFix locationFix) {
        return distance(region, locationFix);
    }

    /**
     * Puts a region the location is inside into one of three sets: an exit region into
     * onLocation (it is sent once the location leaves it), a region with a dwell time into
     * notOnLocation (it is sent once the dwell is due), and any other region into resolved (it is
     * sent now).
     */
    public static void partition(Region match, Set<Region> resolved, Set<Region> onLocation, Set<Region> notOnLocation) {
        // exit is tested first. Example: trigger "exit" with dwell 5 goes to onLocation, "enter"
        // with dwell 5 goes to notOnLocation, and "enter" with dwell 0 goes to resolved.
        if ("exit".equals(match.trigger)) {
            onLocation.add(match);
        } else if (match.dwell > 0) {
            notOnLocation.add(match);
        } else {
            resolved.add(match);
        }
    }

    public static List<Region> toList(Set<Region> regions) {
        // Returns a new list in the set's iteration order; later changes to either collection do
        // not affect the other.
        return new ArrayList<>(regions);
    }
}
