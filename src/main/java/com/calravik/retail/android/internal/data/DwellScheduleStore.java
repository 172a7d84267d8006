/*
 * Contract for tracking dwell progress per region, split into beacon and geofence partitions. A
 * pending region becomes due as time passes, and registerTrigger turns it into a dwell and drops
 * its pending state. Exit regions stay marked while the location is inside, and expiredDwells
 * reports them once their exitDelay passes. nextDue lets a caller schedule the next check, where 0
 * means nothing is waiting.
 */
package com.calravik.retail.android.internal.data;

import com.calravik.retail.android.internal.model.DwellSchedule;
import com.calravik.retail.android.internal.model.Region;

import java.util.Collection;
import java.util.Set;

/**
 * The dwell state of regions, by region id. The flag of each method selects a partition: the
 * beacon partition when true. Three kinds of state are kept:
 * - a dwell: the region's notification or geotrigger was triggered on entry (registerTrigger);
 * - a marked region: an exit region the location is inside, whose exit is watched (markDwelled);
 * - a pending region: a region hit but not yet due, due once its dwell time has passed. Pending
 *   regions are added without a flag, into the partition of Region.isBeacon, and removed by id.
 */
public interface DwellScheduleStore {
    /**
     * The regions with a dwell.
     */
    Set<String> dwellIds(boolean isBeacon);

    /**
     * The marked regions: exit regions whose exit dwell runs while the location is inside.
     */
    Set<String> exitIds(boolean isBeacon);

    /**
     * Replaces the marked regions of the partition with ids. Ids already marked keep the time
     * they were first marked.
     */
    void markDwelled(Set<String> ids, boolean isBeacon);

    /**
     * The regions of the set whose exit dwell has run out: marked longer ago than their exitDelay
     * seconds. Their marks are dropped.
     */
    Collection<Region> expiredDwells(Set<Region> regions, boolean isBeacon);

    /**
     * Records a dwell for the region and drops its pending state.
     */
    void registerTrigger(String regionId, boolean isBeacon);

    /**
     * Every pending region of the partition, due or not. getDueRegionIds is the subset whose due
     * time has come.
     */
    Set<String> getPendingRegionIds(boolean isBeacon);

    /**
     * Makes each region pending from now, due after its dwell seconds. A region already pending
     * keeps its due time.
     */
    void addPendingRegions(Set<Region> regions);

    /**
     * Takes bare ids and no partition flag. It drops pending regions without going through
     * registerTrigger, so no dwell is recorded by this call.
     */
    void removePendingRegions(Set<String> regionIds);

    /**
     * The pending regions whose due time has come. They stay pending until removed or
     * triggered.
     */
    Set<String> getDueRegionIds(boolean isBeacon);

    /**
     * The earliest due time, in epoch milliseconds, of the pending regions not yet due; 0 when
     * there is none.
     */
    long nextDue();

    /**
     * The pending regions, each named by its due time.
     */
    Set<DwellSchedule> getDwellSchedules(boolean isBeacon);
}
