/*
 * Chooses among location fixes with one pairwise rule, isBetter. The same rule scans a list under
 * an accuracy cap and weighs new candidates against the fix already held.
 */
package com.calravik.retail.android.internal.services;

import android.location.Location;

import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;

import java.util.List;

/**
 * Picks the best fix: one more than two minutes newer than the other wins, since the device may
 * have moved; otherwise the more accurate one, and on equal accuracy the newer one.
 */
public final class BestLocationProvider implements LocationClientProvider {

    /**
     * Two minutes in milliseconds, compared with differences of Location.getTime.
     */
    private static final long NEWER_WINS_MS = 2 * 60 * 1000;

    @Override
    public Optional<Location> findBestLocation(List<Location> locations, float maxAccuracy) {
        Location best = null;
        for (Location location : locations) {
            // Fixes above maxAccuracy are skipped; when isBetter is false both ways, the earlier
            // fix in the list stays.
            if (location.getAccuracy() <= maxAccuracy && (best == null || isBetter(location, best))) {
                best = location;
            }
        }
        return Optionals.fromNullable(best);
    }

    @Override
    public Optional<Location> selectBestLocation(List<Location> candidates, Optional<Location> current) {
        // Float.MAX_VALUE removes the accuracy cap, so every candidate competes.
        Optional<Location> best = findBestLocation(candidates, Float.MAX_VALUE);
        if (current.isAbsent()) {
            return best;
        }
        // current survives unless the best candidate strictly beats it, so an equally good
        // candidate never replaces it.
        if (best.isAbsent() || !isBetter(best.get(), current.get())) {
            return current;
        }
        return best;
    }

    private static boolean isBetter(Location location, Location than) {
        // E.g. a fix 3 minutes newer wins even at 50 against 10 accuracy; one 1 minute newer at 50
        // loses to 10.
        long age = location.getTime() - than.getTime();
        if (age > NEWER_WINS_MS) {
            return true;
        }
        if (age < -NEWER_WINS_MS) {
            return false;
        }
        if (location.getAccuracy() != than.getAccuracy()) {
            return location.getAccuracy() < than.getAccuracy();
        }
        return age > 0;
    }
}
