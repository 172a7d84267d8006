/*
 * Decides which nearby regions the current location fix falls inside and sends those matches on.
 * send loads the nearest regions plus every region with a dwell or exit dwell. It tests each
 * against its radius plus a padding that depends on fix accuracy. Direct hits are notified at
 * once, and other hits go to Distance.partition. It then adds beacon regions whose exit dwell the
 * fix has left, resolves further matches and drops expired dwells. Finally it either sends the
 * result or tells the listener to resume.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.content.Context;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.data.DwellScheduleStore;
import com.calravik.retail.android.internal.data.GeofenceRepository;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.google.GeofenceTraces;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.notifications.GeofenceMatcher;
import com.calravik.retail.android.internal.notifications.NotificationListener;
import com.calravik.retail.android.internal.notifications.RegionFilter;
import com.calravik.retail.android.internal.storage.Notifier;
import com.calravik.retail.android.internal.util.Distance;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class GeofenceMatching implements MatchResolver {
    private final GeofenceRepository geofenceStore;
    private final DwellScheduleStore dwellStore;
    private final Context context;
    private final Settings settings;
    private final GeofenceMatcher geofenceMatcher;
    /**
     * Fix accuracy up to which a fix counts as precise, compared directly with
     * LocationFix.accuracy; always 200.
     */
    private final float rangeMeters;
    private final GeofenceTraces monitor;
    private final NotificationListener geofenceListener;
    private final Notifier notifier;

    public GeofenceMatching(GeofenceRepository geofenceStore,
            DwellScheduleStore dwellStore,
            Settings settings,
            GeofenceMatcher geofenceMatcher,
            Notifier notifier,
            GeofenceTraces monitor,
            NotificationListener geofenceListener,
            Context context) {
        this.geofenceStore = geofenceStore;
        this.dwellStore = dwellStore;
        this.context = context;
        this.settings = settings;
        this.geofenceMatcher = geofenceMatcher;
        this.rangeMeters = 200;
        this.monitor = monitor;
        this.notifier = notifier;
        this.geofenceListener = geofenceListener;
    }

    /**
     * Takes exit dwells whose ids are not among the on-location matches and re-tests the beacon
     * regions with those ids using the exit padding. Ids of the on-location matches and of beacons
     * still inside are marked dwelled. The beacon regions that now fall outside are returned so
     * send adds them to the result.
     */
    private List<Region> findUnmatchedBeacons(Collection<Region> regions, Set<? extends Region> resolved, LocationFix locationFix, Optional<BeaconRegion> context) {
        // Copied, so removing ids below leaves the store's returned set alone.
        Set<String> dwells = new HashSet<>(dwellStore.exitIds(false));

        Set<String> identifiers = new HashSet<>();

        for (Region r : resolved) {
            dwells.remove(r.identifier());
            identifiers.add(r.identifier());
        }

        List<Region> unmatchedBeacons = new ArrayList<>();

        // Remaining dwells are checked again against the exit range
        for (String dwell : dwells) {
            for (Region r : regions) {
                // Only beacon regions are re-tested; every region with a matching id is checked,
                // so duplicates in regions can appear twice in the result.
                if (r.identifier().equals(dwell) && r.isBeacon) {
                    boolean withinRange = isWithinRange(locationFix, r);
                    // inside is passed as true so the exit padding applies. For example, radius
                    // 100 with accuracy 400 allows 100 + 400 = 500 instead of 100 + 50 = 150, even
                    // though isWithinRange failed.
                    boolean inside = isInsideRegion(r, locationFix, true, withinRange, context);
                    if (inside) {
                        identifiers.add(dwell);
                    } else {
                        unmatchedBeacons.add(r);
                    }
                }
            }
        }

        // A single call records both the on-location ids and the beacon ids found still inside.
        dwellStore.markDwelled(identifiers, false);

        return unmatchedBeacons;
    }

    /**
     * Passes when the fix is precise in absolute terms or relative to the region. For example,
     * accuracy 300 passes for radius 200 (300 < 400) but fails for radius 100 (300 > 200 and 300 ≥
     * 200).
     */
    private boolean isWithinRange(LocationFix locationFix, Region region) {
        return locationFix.accuracy <= rangeMeters ||
                locationFix.accuracy < 2 * region.radius;
    }

    /**
     * Inside when the distance is at most the radius plus a padding. The base padding is a tenth
     * of the radius clamped to 50..250, so radius 1000 gives 100 and radius 300 gives 50. For an
     * already-entered region, the padding becomes the fix accuracy when that exceeds 200. A
     * 400-accuracy fix therefore keeps a radius-1000 region up to 1400 away.
     */
    private boolean isInsideRegion(Region region, LocationFix locationFix, boolean inside, boolean withinRange, Optional<BeaconRegion> context) {
        double maxPadding = Math.min(region.radius / 10, 250);
        double minPadding = 50;
        maxPadding = Math.max(maxPadding, minPadding);

        double distancePadding = maxPadding;
        double exitDistancePadding = 0;

        if (inside) {
            exitDistancePadding = locationFix.accuracy <= rangeMeters ? 0 : locationFix.accuracy;
            exitDistancePadding = Math.max(maxPadding, exitDistancePadding);
        }

        // Distance is computed only when the fix passes isWithinRange or the region is already
        // entered; otherwise the region counts as outside.
        if (withinRange || inside) {
            double distance = Distance.distance(region, locationFix);
            Logger.debug(
              this.context,
              context,
              "GeofenceMatching",
              inside
                ? "Distance to %s: %d (exit match range: %d)"
                : "Distance to %s: %d (match range: %d)",
              region.identifier(),
              (int) distance,
              (int) (region.radius + (inside
                ? exitDistancePadding
                : distancePadding)));

            return distance <= region.radius + (inside ? exitDistancePadding : distancePadding);
        } else {
            Logger.debug(this.context,
                context,
                "GeofenceMatching",
                "Not calculating distance to %s since location is not accurate enough compared to the match range: %f (match range: %d)",
                region.identifier(),
                locationFix.accuracy,
                region.radius);
            return false;
        }
    }

    /**
     * Nearest regions for the fix, capped at the nearest-limit setting or 100 when unset, with the
     * given ids passed to the query.
     */
    @Override
    public Collection<Region> resolve(LocationFix locationFix, Collection<String> alwaysIncludeIds) {
        int localLimit = settings.getNearestLimit().or(100);
        return geofenceStore.findNearest(locationFix, localLimit, false, alwaysIncludeIds, RegionFilter.all());
    }

    @Override
    public void clear() {
        geofenceMatcher.clear();
    }

    @Override
    public void send(LocationFix locationFix, CompletionCallback completion, Optional<BeaconRegion> context) {
        Logger.debug(this.context,
            context,
            "GeofenceMatching",
            "Checking for geofence matches.");
        this.geofenceListener.onStart();
        this.geofenceListener.pushLocation(locationFix);

        // Kept as two sets so each match below can tell whether it has either kind of dwell; their
        // union goes into the query.
        Set<String> dwells = dwellStore.dwellIds(false);
        Set<String> exitDwells = dwellStore.exitIds(false);
        Set<String> dwellIds = new HashSet<>();

        // Times only the findNearest query, reported as a trace metric when tracing is enabled.
        long before = System.currentTimeMillis();

        dwellIds.addAll(dwells);
        dwellIds.addAll(exitDwells);

        // Also includes the regions that have an active dwell or exit dwell
        List<Region> matches = geofenceStore.findNearest(locationFix,
              dwellIds,
              geofenceMatcher.options());

        long queryTime = System.currentTimeMillis() - before;
        // Any exception while recording the metric is caught, and matching continues.
        try {
            if (monitor.enabled) {
                monitor.matchRunTrace.putMetric("find_nearest_query_ms", queryTime);
            }
        } catch (Exception e) {
        }
        Set<Region> resolved = new HashSet<>();
        Set<Region> geofencesOnLocation = new HashSet<>();
        Set<Region> geofencesNotOnLocation = new HashSet<>();

        for (Region match : matches) {
            boolean dwelledIntoRegion = dwells.contains(match.identifier());
            boolean exitFromDwell = exitDwells.contains(match.identifier());

            boolean withinRange = isWithinRange(locationFix, match);
            // A region with either kind of dwell is tested with the exit padding.
            boolean inside = isInsideRegion(match, locationFix, dwelledIntoRegion || exitFromDwell, withinRange, context);

            if (inside) {
                // Direct regions are notified immediately and never enter resolved.
                if (match.direct) {
                    notifier.notifyRegion(match);
                } else {
                    Distance.partition(match, resolved, geofencesOnLocation, geofencesNotOnLocation);
                }
            }
            // Every candidate is reported, matched or not; the third argument is true for
            // non-beacon regions.
            geofenceListener.onLocationUpdate(match, inside, !match.isBeacon, withinRange, locationFix);
        }

        List<Region> unmatchedEnters = findUnmatchedBeacons(matches, geofencesOnLocation, locationFix, context);
        resolved.addAll(unmatchedEnters);

        // Regions partitioned as not on location go through the matcher's own resolution, and
        // whatever it returns joins the result.
        Set<Region> additional = geofenceMatcher.resolveMatches(geofencesNotOnLocation, false);
        resolved.addAll(additional);

        // Runs after all additions, so an expired dwell is dropped whichever step added the
        // region.
        resolved.removeAll(dwellStore.expiredDwells(resolved, false));

        // send the matches
        if (!resolved.isEmpty()) {
            List<Region> r = Distance.toList(resolved);
            // The count is recorded on both branches, 0 when nothing matched.
            monitor.putNotificationCount(r.size());
            geofenceMatcher.sendMatches(r, completion, context);
        } else {
            monitor.putNotificationCount(0);
            this.geofenceListener.onResume();
        }

        try {
            if (monitor.enabled) {
                // Stops the match trace at the end of the run when tracing is on; exceptions are
                // caught here too.
                monitor.matchRunTrace.stop();
            }
        } catch (Exception e) {
        }
    }
}
