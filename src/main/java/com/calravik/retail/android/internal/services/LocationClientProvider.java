package com.calravik.retail.android.internal.services;

import android.location.Location;

import com.calravik.retail.android.internal.util.Optional;

import java.util.List;

/**
 * Picks the best of several location fixes.
 */
public interface LocationClientProvider {

    /**
     * The best of locations whose accuracy is within maxAccuracy meters, or Absent when there is
     * none.
     */
    Optional<Location> findBestLocation(List<Location> locations, float maxAccuracy);

    /**
     * The best of the candidates and the current best.
     */
    Optional<Location> selectBestLocation(List<Location> candidates, Optional<Location> current);
}
