/*
 * Handles the beacon matcher's result for a check-only run. It updates the permission and tracking
 * flags. With a location fix, it sends the fix to the match resolver and splits the resolved
 * regions into plain and warm-up geofences for the region monitor; without one, the monitor gets
 * absent lists. Errors are logged, not rethrown, and matchStep still finishes.
 */
package com.calravik.retail.android.internal.geofencematch;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.notifications.BeaconMatcher;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Matcher callback for runs that check matches without a data update. It passes the resolved
 * regions to the region monitor. Its finally ends the completion and releases the context retained
 * in GeofenceMatchService.match.
 */
final class MatchCompletion implements BeaconMatcher.BeaconCallback {
  final GeofenceMatchService service;
  final Optional<LocationFix> location;
  final CompletionCallback completion;
  final MatchStep matchStep;

  MatchCompletion(GeofenceMatchService service, Optional<LocationFix> location, CompletionCallback completion, MatchStep matchStep) {
    this.service = service;
    this.location = location;
    this.completion = completion;
    this.matchStep = matchStep;
  }

  @Override
  public void onResult(boolean success, Optional<BeaconRegion> regions) {
    try {
      Optional<Collection<Region>> warmupGeofences;
      Optional<Collection<Region>> geofences;

      try {

        // Without a fix, both region lists are absent and the run is recorded as failed for want of a
        // location, and for want of the permission when the app lacks it.
        if (location.isAbsent()) {
          geofences = Absent.instance();
          warmupGeofences = Absent.instance();
          // The permission flag follows whether the location permission is disabled, and the
          // tracking flag is set true.
          service.matchFlags.onPermissionChanged(!service.locationPermission.isEnabled());
          service.matchFlags.onTrackingChanged(true);
        } else {
          service.matchFlags.onPermissionChanged(false);
          service.matchFlags.onTrackingChanged(false);

          LocationFix locationFix = location.get();
          service.matchResolver.send(locationFix, completion, regions);
          // Dwell ids send regions straight to warm-up; exit ids only widen the set of ids passed
          // to the resolver.
          Set<String> geofenceIds = service.dwellStore.dwellIds(false);

          Set<String> allIds = new HashSet<>();
          allIds.addAll(geofenceIds);
          allIds.addAll(service.dwellStore.exitIds(false));

          Collection<Region> all = service.matchResolver.resolve(locationFix, allIds);
          List<Region> filtered = new ArrayList<>();
          List<Region> warmup = new ArrayList<>();

          for (Region region : all) {
            // A region whose id is a dwell id goes to warm-up unchanged, whether or not it is
            // expanded.
            if (geofenceIds.contains(region.getId())) {
              warmup.add(region);
            } else {

              // expanded regions get a margin of 10% of their radius, between 50 and 250
              if (region.expanded) {
                int currentRadius = region.radius;
                // Worked numbers: radius 300 gives 30, raised to 50, so 350; radius 1000 gives
                // 100, so 1100; radius 5000 gives 500, capped at 250, so 5250. Integer division
                // truncates, so radius 1234 adds 123.
                int toAdd = Math.max(50, Math.min(currentRadius/10, 250));

                // A new Region is built with the widened radius, so the resolved region object
                // keeps its own radius.
                warmup.add(
                  new Region(region.latitude, region.longitude, region.name, region.address, region.type, region.tag, region.startTime, region.endTime, region.accuracy, currentRadius + toAdd, region.expanded, region.dwell, region.exitDelay, region.enabled, region.uuid, region.major, region.minor, region.priority, region.zone, region.id, region.active, region.visible, region.version));
              } else {
                filtered.add(region);
              }

            }
          }

          // Only runs with a fix mark the lifecycle active.
          service.lifecycleHandler.markActive();

          geofences = new Present<>(filtered);
          warmupGeofences = new Present<>(warmup);
        }

        // Reached on both paths. An exception thrown earlier skips monitoring, is logged below,
        // and the run still finishes.
        service.regionMonitor.startMonitoring(location, geofences, warmupGeofences, completion);
      } catch (Exception e) {
        Logger.logError(service.context, "GeofenceMatchService", "Error during checking for matches", e);
      }

      // Outside the inner try, so matchStep finishes even after a logged error; if finish itself
      // throws, the finally still ends the completion and releases the context.
      matchStep.finish();
    } finally {
      completion.end();
      service.contexts.releaseContext(regions);
    }
  }
}
