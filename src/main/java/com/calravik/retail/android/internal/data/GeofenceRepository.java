package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.notifications.RegionFilter;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The stored regions with their notifications and geotriggers. The nearest queries return the
 * enabled regions that are not marked as matched, nearest first; the regions whose ids are given
 * to always include are returned on top of the nearest, whatever their distance. The regions a
 * query passes over are reported to the options' listener when it is enabled.
 */
public interface GeofenceRepository {
    /**
     * At most limit nearest regions, only geofences when geofencesOnly is set.
     */
    List<Region> findNearest(LocationFix location, int limit, boolean geofencesOnly,
            Collection<String> alwaysIncludeIds, RegionFilter.Options options);

    /**
     * The nearest geofences and beacons, at the default limit of 100.
     */
    List<Region> findNearest(LocationFix location, Set<String> alwaysIncludeIds, RegionFilter.Options options);

    /**
     * The nearest beacon regions, at the default limit of 100.
     */
    List<Region> findNearestBeacons(LocationFix location, Set<String> alwaysIncludeIds, RegionFilter.Options options);

    /**
     * Marks the regions with these internal ids as matched, or no longer matched. A matched
     * region is left out of the nearest queries while the app's service handles it.
     */
    void setMatched(Collection<Integer> internalIds, boolean matched);

    /**
     * The matched regions among these internal ids.
     */
    List<Region> getMatches(Collection<Integer> internalIds);

    /**
     * The regions with these internal ids.
     */
    List<Region> getRegions(Collection<Integer> internalIds);

    /**
     * Replaces every stored region with these. Each stored region gets a new internal id.
     */
    void replaceAll(Collection<Region> regions);
}
