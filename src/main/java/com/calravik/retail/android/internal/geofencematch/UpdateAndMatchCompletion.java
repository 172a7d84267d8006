/*
 * Handles the beacon matcher's result after a data update. It first reschedules updates according
 * to success, then splits the resolved regions and starts monitoring the same way MatchCompletion
 * does. On success it marks the status OK, registers SLC and dispatches geofenceCallbacks; on
 * failure it records DATA_UPDATE_FAILED. Errors are logged, matchStep still finishes, and the
 * finally ends the completion begun in the location callback.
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
 * Matcher callback for runs that updated data before matching. It splits regions the same way as
 * MatchCompletion, and also reschedules updates, sets the status and registers SLC. Its finally
 * ends the completion and releases the context.
 */
final class UpdateAndMatchCompletion implements BeaconMatcher.BeaconCallback {
  final GeofenceMatchService service;
  final Optional<LocationFix> location;
  final CompletionCallback completion;
  final MatchStep matchStep;

  UpdateAndMatchCompletion(GeofenceMatchService service, Optional<LocationFix> location, CompletionCallback completion, MatchStep matchStep) {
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
        // Runs first, with !success, so updates are rescheduled even when the location is absent
        // or a later step throws.
        service.jobScheduler.scheduleUpdates(!success);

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
            // Same split as in MatchCompletion: dwell-id regions go to warm-up as they are, other
            // expanded regions go to warm-up with a margin, and the rest become plain geofences.
            if (geofenceIds.contains(region.getId())) {
              warmup.add(region);
            } else {

              // expanded regions get a margin of 10% of their radius, between 50 and 250
              if (region.expanded) {
                int currentRadius = region.radius;
                // Worked numbers: radius 2000 gives 200, so 2200; radius 100 gives 10, raised to
                // 50, so 150; radius 4000 gives 400, capped at 250, so 4250.
                int toAdd = Math.max(50, Math.min(currentRadius/10, 250));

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

        service.regionMonitor.startMonitoring(location, geofences, warmupGeofences, completion);

        // Status and follow-ups come after monitoring has started. If an earlier step throws, the
        // status keeps its previous value and neither SLC registration nor dispatch happens.
        if (success) {
          service.status.value = "OK";
          // registerSlc still checks the background-location setting before requesting location
          // updates.
          service.registerSlc(completion, regions);
          service.geofenceCallbacks.dispatch(completion, regions);
        } else {
          service.status.value = "DATA_UPDATE_FAILED";
        }
      } catch (Exception e) {
        Logger.logError(service.context, "GeofenceMatchService", "Error during update and checking for matches", e);
      }

      // Outside the inner try, so matchStep finishes even after a logged error; the finally then
      // ends the completion and releases the context.
      matchStep.finish();
    } finally {
      completion.end();
      service.contexts.releaseContext(regions);
    }
  }
}
