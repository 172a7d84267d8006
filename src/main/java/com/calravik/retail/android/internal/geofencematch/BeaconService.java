/*
 * Turns lifecycle and job callbacks into starting or stopping beacon monitoring on an optional
 * monitor service. It also turns beacon region enter and exit events into a location request
 * followed by beacon matching. Start, stop and app foreground unregister monitoring. Location
 * updates, jobs and dispatch re-read the settings and register the configured beacon UUIDs. Region
 * changes create a broadcast context and keep it retained while the location request is in flight.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.content.Context;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.services.LocationDao;
import com.calravik.retail.android.internal.services.LocationRequestHandler;
import com.calravik.retail.android.internal.services.MonitorService;
import com.calravik.retail.android.internal.services.LifecycleListener;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.model.BeaconId;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.google.RegionChangeListener;
import com.calravik.retail.android.internal.notifications.BroadcastSender;
import com.calravik.retail.android.internal.notifications.MatchResultListener;
import com.calravik.retail.android.internal.service.ServiceCallbacks;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class BeaconService
  implements LifecycleListener,
  RegionChangeListener,
  ServiceStarter,
  ServiceCallbacks
{
  /**
   * May be absent; both monitoring helpers return early in that case, and region events are still
   * handled because they never use the monitor.
   */
  private final Optional<MonitorService> beaconMonitor;
  private final Settings settings;
  /**
   * Receives the entered and exited beacons together with the fix obtained in onRegionsChanged.
   */
  final MatchResultListener beaconMatcher;
  /**
   * Creates, retains and releases the contexts that tag debug output and are handed on to
   * matching.
   */
  final BroadcastSender contexts;
  final Context context;
  /**
   * Checked for null in onRegionsChanged; when null, region changes are logged but never matched.
   */
  private final LocationDao locationDao;

  public BeaconService(Optional<MonitorService> beaconMonitor,
    Settings settings,
    MatchResultListener beaconMatcher,
    LocationDao locationDao,
    Context context,
    BroadcastSender contexts)
  {
    this.beaconMonitor = beaconMonitor;
    this.settings = settings;
    this.beaconMatcher = beaconMatcher;
    this.locationDao = locationDao;
    this.context = context;
    this.contexts = contexts;
  }

  private void stopBeaconMonitoring(CompletionCallback completion)
  {
    // With no monitor service, this returns without touching the completion.
    if(beaconMonitor.isAbsent())
    {
      return;
    }
    Logger.debug(context,
      Absent.<BeaconRegion>instance(),
      "BeaconService",
      "stopping beacons monitoring");
    this.beaconMonitor.get().unregister(completion);
  }

  /**
   * Registers the configured beacon UUIDs with the monitor, or unregisters when none are
   * configured. The context parameter shadows the Android context field, which is why logging uses
   * this.context.
   */
  private void startBeaconMonitoring(CompletionCallback completion, Optional<BeaconRegion> context) {
    if(this.beaconMonitor.isAbsent()) {
      return;
    }

    // An unset background-location setting counts as enabled, so only an explicit false stops
    // here, and the completion is then not passed anywhere.
    if (!settings.getBackgroundLocationEnabled().or(true)) {
      Logger.debug(this.context,
        context,
        "BeaconService",
        "Not performing beacon monitoring. Background location is not enabled.");
      return;
    }

    Set<String> uuids = settings.getBeaconUuids();
    // An empty UUID set removes existing monitoring instead of registering an empty set.
    if (uuids.isEmpty()) {
      Logger.debug(this.context, context, "BeaconService", "stop monitoring beacons");
      stopBeaconMonitoring(completion);
      return;
    }

    Logger.debug(this.context,
      context,
      "BeaconService",
      "monitoring beacon UUIDs: %s",
      uuids);

    // A set, so settings strings that differ only in dashes or letter case collapse to one UUID.
    Set<UUID> beaconUuids = new HashSet<UUID>(uuids.size());

    for (String uuid : uuids) {
      // Rebuild the canonical 8-4-4-4-12 form from the bare hex digits
      String hex = uuid.replace("-", "");
      // A dashed 36-character UUID has 32 characters once the dashes are stripped. Any other
      // length throws and aborts the whole registration, and non-hex characters make
      // UUID.fromString throw.
      if(hex.length() != 32) {
        throw new IllegalArgumentException("Length must be 32");
      }
      String formattedUuid =
              hex.substring(0, 8) + "-" +
                      hex.substring(8, 12) + "-" +
                      hex.substring(12, 16) + "-" +
                      hex.substring(16, 20) + "-" +
                      hex.substring(20, 32);
      beaconUuids.add(UUID.fromString(formattedUuid));
    }

    beaconMonitor.get().register(beaconUuids, completion, context);
  }

  @Override
  public void start(CompletionCallback completion)
  {
    // Starting only stops monitoring. Monitoring begins through onLocationUpdate, onJob or
    // dispatch.
    stopBeaconMonitoring(completion);
  }

  @Override
  public void onRegionsChanged(final Collection<BeaconId> entered,
    final Collection<BeaconId> exited,
    final CompletionCallback completion)
  {
    // Created once per region change; it tags every log line here and is passed to the later
    // match.
    final Optional<BeaconRegion> trigger =
      contexts.createContext(TriggerType.TRIGGER_BEACON, getClass());

    Logger.debug(context,
      trigger,
      "BeaconService",
      "new beacon triggers. Entered: %s, Exited %s",
      entered.toString(),
      exited.toString());

    // Without a location source, the completion is neither begun nor ended.
    if(locationDao != null)
    {
      // Paired with end inside the location callback, so the completion stays open until the
      // request answers, with or without a fix.
      completion.begin();
      // The extra retain keeps the trigger usable across the asynchronous request; the callback
      // releases it after matching.
      contexts.retainContext(trigger);
      this.locationDao.requestLocation(new LocationRequestHandler()
      {
        @Override
        public void onLocation(Optional<LocationFix> location)
        {
          if(!location.isAbsent())
          {
            Logger.debug(context,
              trigger,
              "BeaconService",
              "running beacon matches for location: %s",
              location.get().toString());

            beaconMatcher.matchBeacons(entered,
              exited,
              completion,
              location.get(),
              trigger);
          }
          else
          {
            Logger.debug(context,
              trigger,
              "BeaconService",
              "skipping beacon match because could not find your location");
          }

          // Runs after matchBeacons returns, on both the fix and the no-fix branch.
          completion.end();
          contexts.releaseContext(trigger);
        }
      },
        trigger);
    }

    // Runs right after the request is issued, not when it answers, and also when locationDao is
    // null.
    contexts.releaseContext(trigger);
  }

  @Override
  public void onLocationUpdate(CompletionCallback completion, Optional<BeaconRegion> context) {
    startBeaconMonitoring(completion, context);
  }

  @Override
  public void stop(CompletionCallback completion) {
    stopBeaconMonitoring(completion);
  }

  @Override
  public void onJob(CompletionCallback completion, Optional<BeaconRegion> context) {
    // The context is retained only for the duration of the synchronous start call.
    contexts.retainContext(context);
    startBeaconMonitoring(completion, context);
    contexts.releaseContext(context);
  }

  @Override
  public void onJobWithRetry(CompletionCallback completion, Optional<BeaconRegion> context) {
  }

  @Override
  public void onAppForeground(CompletionCallback completion, Optional<BeaconRegion> context) {
    // Coming to the foreground unregisters beacon monitoring, the same as start and stop.
    stopBeaconMonitoring(completion);
  }

  @Override
  public void onForced(CompletionCallback completion, Optional<BeaconRegion> context) {
  }

  @Override
  public void dispatch(CompletionCallback completion, Optional<BeaconRegion> context) {
    startBeaconMonitoring(completion, context);
  }
}
