/*
 * Runs geofence matching. Each trigger callback (geofence, push, job, SLC, forced, app foreground)
 * opens a trace and goes through performMatching. That method runs match at once, or after a delay
 * on the handler when updateData is set, which only onForced does. match checks the settings and
 * the fast-matching window, stamps the last match time and asks locationDao for a fix. The
 * LocationRequestHandler then stores the fix, tracks analytics and hands the work to the beacon
 * matcher with a MatchCompletion or an UpdateAndMatchCompletion. The shared matching flag drops
 * overlapping triggers, and begin/end and retain/release pairs in finally blocks keep the run open
 * across the delayed task and the callbacks.
 */
package com.calravik.retail.android.internal.geofencematch;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.calravik.retail.android.internal.CompletionCallback;
import com.calravik.retail.android.internal.IntentHandler;
import com.calravik.retail.android.internal.StateSettings;
import com.calravik.retail.android.internal.data.Analytics;
import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.data.DwellScheduleStore;
import com.calravik.retail.android.internal.data.LocationStore;
import com.calravik.retail.android.internal.data.Scheduler;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.google.GeofenceTraces;
import com.calravik.retail.android.internal.lifecycle.AppLifecycle;
import com.calravik.retail.android.internal.lifecycle.AppStateListener;
import com.calravik.retail.android.internal.model.BeaconResponse;
import com.calravik.retail.android.internal.model.BeaconRegion;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.TriggerType;
import com.calravik.retail.android.internal.notifications.BeaconMatcher;
import com.calravik.retail.android.internal.notifications.BroadcastSender;
import com.calravik.retail.android.internal.notifications.NotificationListener;
import com.calravik.retail.android.internal.notifications.StatusHolder;
import com.calravik.retail.android.internal.notifications.Task;
import com.calravik.retail.android.internal.services.AlarmListener;
import com.calravik.retail.android.internal.services.HandlerListener;
import com.calravik.retail.android.internal.services.JobScheduler;
import com.calravik.retail.android.internal.services.LifecycleListener;
import com.calravik.retail.android.internal.services.LocationDao;
import com.calravik.retail.android.internal.services.LocationRequestHandler;
import com.calravik.retail.android.internal.services.RegionMonitor;
import com.calravik.retail.android.internal.services.ResultListener;
import com.calravik.retail.android.internal.services.LocationTrigger;
import com.calravik.retail.android.internal.services.TopicHandler;
import com.calravik.retail.android.internal.util.FeatureFlag;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Optional;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One object is the intent handler and the listener for handler, alarm, result, lifecycle and
 * app-state callbacks, so every trigger shares the fields below, the matching flag and status in
 * particular.
 */
public final class GeofenceMatchService implements IntentHandler, HandlerListener, AlarmListener, ResultListener, LifecycleListener, AppStateListener {

  public final GeofenceTraces monitor;
  final Optional<TopicHandler> topicHandler;
  final StateSettings handler;
  final FeatureFlag locationPermission;
  /**
   * Public and assigned from outside; UpdateAndMatchCompletion calls dispatch on it after a
   * successful update run.
   */
  public ServiceStarter geofenceCallbacks;
  final MatchResolver matchResolver;
  final Analytics eventLogger;
  final Clock clock;
  final LocationStore locationStore;
  final RegionMonitor regionMonitor;
  final Context context;
  private final LocationDao locationDao;
  final JobScheduler jobScheduler;
  final DwellScheduleStore dwellStore;
  final AppLifecycle lifecycleHandler;
  final BeaconMatcher beaconMatcher;
  /**
   * Holds the outcome string of the last run ("OK", "DATA_UPDATE_FAILED" or
   * "LOCATION_UPDATE_FAILED"), which handleIntent returns in its status reply.
   */
  final StatusHolder status = new StatusHolder();
  final Settings settings;
  private final int matchWindowMs;
  private final int postDelayMs;
  private final Scheduler scheduler;
  private final LocationTrigger slcRegistrar;
  final NotificationListener matchFlags;
  final BroadcastSender contexts;

  public GeofenceMatchService(
          MatchResolver matchResolver,
          RegionMonitor regionMonitor,
          LocationDao locationDao,
          JobScheduler jobScheduler,
          DwellScheduleStore dwellStore,
          AppLifecycle lifecycleHandler,
          BeaconMatcher beaconMatcher,
          Settings settings,
          Clock clock,
          Analytics eventLogger,
          LocationStore locationStore,
          Optional<TopicHandler> topicHandler,
          Scheduler scheduler, LocationTrigger slcRegistrar, FeatureFlag locationPermission, StateSettings handler, Context context, GeofenceTraces monitor, NotificationListener matchFlags, BroadcastSender contexts) {
    this.matchResolver = matchResolver;
    this.regionMonitor = regionMonitor;
    this.locationDao = locationDao;
    this.jobScheduler = jobScheduler;
    this.dwellStore = dwellStore;
    this.lifecycleHandler = lifecycleHandler;
    this.beaconMatcher = beaconMatcher;
    this.settings = settings;
    this.clock = clock;
    this.eventLogger = eventLogger;
    this.locationStore = locationStore;
    this.topicHandler = topicHandler;
    this.scheduler = scheduler;
    this.slcRegistrar = slcRegistrar;
    this.locationPermission = locationPermission;
    this.handler = handler;
    this.context = context;
    this.matchWindowMs = 30000;
    // performMatching waits this long before the delayed match when updateData is set.
    this.postDelayMs = 5000;

    this.monitor = monitor;
    this.matchFlags = matchFlags;
    this.contexts = contexts;
  }
  
  /**
   * Set by performMatching and cleared by each early return in match and in the finally of the
   * location callback, so a trigger that arrives between those points is dropped.
   */
  boolean matching = false;
  
  /**
   * Entry point for every trigger. A call made while matching is set returns without touching
   * completion or contexts. forced is passed on to match, so a forced run skips the
   * fast-matching window.
   */
  private void performMatching(final boolean forced, final boolean updateData, final boolean viaJob, final TriggerType trigger, final CompletionCallback completion, final Optional<BeaconRegion> regions) {
    if (!matching) {
      matching = true;
      
      // With updateData, the completion is held open and the context retained across the
      // postDelayMs wait, so the caller's work is not treated as finished before match even
      // starts.
      if (updateData) {
        completion.begin();

        // keep a pending indication until the delayed match has run
        contexts.retainContext(regions);

        handler.schedule(new Task() {
          @Override
          public void run() {
            try {
              match(forced, viaJob, trigger, completion, MatchStep.DEFAULT, regions);  
            } finally {
              // Runs even when match throws, keeping begin/end and retainContext/releaseContext balanced.
              completion.end();
              contexts.releaseContext(regions);
            }
          }
        }, postDelayMs);
      } else {
        // Without updateData, match runs on the calling thread right away, and matching stays set
        // until match clears it.
        match(forced, viaJob, trigger, completion, MatchStep.DEFAULT, regions);
      }
    }
  }

  @Override
  public Collection<String> getActions() {
    // The same action string is checked in handleIntent; it is the only action this handler
    // answers.
    return Collections.singletonList("plot.internal.get_status");
  }

  @Override
  public void handleIntent(Intent intent, CompletionCallback completion) {
    // Replies by broadcasting the current status string to the class named in the replyToClass
    // extra, resolved within this context's package.
    if ("plot.internal.get_status".equals(intent.getAction())) {
      String targetClassName = intent.getStringExtra("replyToClass");
      String statusJson = status.value;
      Intent response = new Intent("plot.internal.get_status_response");
      response.setComponent(new ComponentName(context, targetClassName));
      response.putExtra("status", statusJson);
      context.sendBroadcast(response);
    }
  }

  @Override
  public void start(CompletionCallback completion) {
    // Stops region monitoring and the SLC registration and starts scheduled job updates; both
    // stops use the same completion.
    regionMonitor.stop(completion);
    jobScheduler.startUpdates();
    slcRegistrar.stop(completion);
  }

  @Override
  public void onGeofenceTriggered(CompletionCallback completion, Optional<BeaconRegion> regions) {
    // Each trigger opens a trace run and tags it with its source before any matching happens.
    monitor.startMatchRun();
    monitor.putTrigger(GeofenceTraces.TraceTrigger.MONITORED_GEOFENCE);

    // Geofence triggers are not forced, so the fast-matching window can skip them.
    performMatching(false, false, false, TriggerType.TRIGGER_GEOFENCE, completion, regions);
  }

  @Override
  public void onPush(BeaconResponse response, CompletionCallback completion) {

		// The context created here is released below whether or not the push leads to a match.
		Optional<BeaconRegion> regions = contexts.createContext(TriggerType.TRIGGER_PUSH, this.getClass());
    // Only a push that the matcher judges relevant starts a run, and that run is forced, so it
    // bypasses the fast-matching window.
    if (beaconMatcher.isPushRelevant(response)) {
      monitor.startMatchRun();
      monitor.putTrigger(GeofenceTraces.TraceTrigger.PUSH);

      performMatching(true, false, false, TriggerType.TRIGGER_PUSH, completion, regions);
    }

    contexts.releaseContext(regions);
  }

  public void match(boolean forced, boolean viaJob, TriggerType trigger, final CompletionCallback completion, final MatchStep matchStep, final Optional<BeaconRegion> regions) {
    // An absent enabled setting counts as disabled. Each early return clears matching and finishes
    // matchStep, so the trigger is not left pending.
    if (!settings.getEnabled().orElse(false)) {
      Logger.log(context, regions, "GeofenceMatchService", "Not performing matches. Plot is disabled.");
      matching = false;
      matchStep.finish();
      return;
    }

    // An absent background-location setting counts as allowed; when it is disallowed, only
    // foreground triggers go on.
    if (!settings.getBackgroundLocation().orElse(true) && !trigger.equals(TriggerType.TRIGGER_FOREGROUND)) {
      Logger.log(context, regions, "GeofenceMatchService", "Not performing matches. Background location is not enabled.");
      matching = false;
      matchStep.finish();
      return;
    }

    boolean fastMatching = settings.getFastMatching().orElse(false);

    // Inside this branch fast matching is true, so the window is 1000 ms. Because the difference
    // is absolute, a last match at 10000 and a current time of 10800 gives 800 < 1000, so the run
    // is skipped; a current time of 11500 lets it proceed.
    if (!forced && fastMatching) {
      Optional<Long> lastMatchTime = settings.getLastMatchTime();
      boolean inMatchWindow = !lastMatchTime.isAbsent() && Math.abs(lastMatchTime.get() - clock.now().getTime()) < ((settings.getFastMatching().orElse(false)) ? 1000L : matchWindowMs);
      if (inMatchWindow) {
        matching = false;
        matchStep.finish();
        return;
      }
    }

    // Stamped before the location request, so the window counts from the start of this run rather
    // than from its result.
    settings.setLastMatchTime(clock.now().getTime());
    // Paired with completion.end() and releaseContext in the finally of onLocation.
    completion.begin();

    contexts.retainContext(regions);
    // locationDao calls this with an absent value when no fix was obtained. Either way a
    // location_acquired event is tracked, with an empty location property when there is no fix.
    LocationRequestHandler callback = new LocationRequestHandler() {
      @Override
      public void onLocation(Optional<LocationFix> location) {
        try {
          final GeofenceMatchService service = GeofenceMatchService.this;
          Date now;
          Map<String, String> extra;

          if (location.isAbsent()) {
            Logger.log(service.context, regions, "GeofenceMatchService", "Failed to obtain your current location. " +
                    "To make sure that it is possible to receive a location enable WIFI, enable " +
                    "location services and ensure an internet connection is available.");

            extra = new HashMap<>(1);
            extra.put("location", "");
            now = service.clock.now();
            service.eventLogger.track("location_acquired", now, extra);
          } else {
            LocationFix locationFix = location.get();
            Logger.log(service.context, regions, "GeofenceMatchService", "Got location: %.4f,%.4f (%.1f)", locationFix.getLatitude(), locationFix.getLongitude(), locationFix.accuracy);
            service.locationStore.store(locationFix);
            extra = new HashMap<>(2);
            extra.put("location", locationFix.getLatitude() + "," + locationFix.getLongitude());
            extra.put("accuracy", locationFix.accuracy + "");
            now = service.clock.now();
            service.eventLogger.track("location_acquired", now, extra);
          }
          // When a topic handler exists and a topic id is stored, the subscription is refreshed on
          // every location result, with or without a fix.
          if (!service.topicHandler.isAbsent()) {
            final Optional<String> optTopicId = service.settings.getTopic();
            if (!optTopicId.isAbsent()) {
              service.topicHandler.get().refreshSubscription(optTopicId.get());
            }
          }

          // Kept open past this callback. MatchCompletion or UpdateAndMatchCompletion ends it and
          // releases the context in their finally.
          completion.begin();
          service.contexts.retainContext(regions);

          BeaconMatcher.BeaconCallback callback;
          // Without a fix, the status becomes LOCATION_UPDATE_FAILED and the matcher only checks
          // matches. With a fix, updateAndCheckMatches receives the fix and viaJob, and
          // UpdateAndMatchCompletion sets the status.
          if (location.isAbsent()) {
            service.status.value = "LOCATION_UPDATE_FAILED";
            callback = new MatchCompletion(service, location, completion, matchStep);
            service.beaconMatcher.checkMatches(trigger, callback, regions);
          } else {
            callback = new UpdateAndMatchCompletion(service, location, completion, matchStep);
            service.beaconMatcher.updateAndCheckMatches(location.get(), viaJob, callback, trigger, regions);
          }
        } finally {
          // Because matching is cleared here and not in the matcher callback, a new trigger can
          // start while the matcher is still working on this one.
          GeofenceMatchService.this.matching = false;
          completion.end();
          contexts.releaseContext(regions);
        }
      }
    };
    // match returns once this request is made; the rest of the run continues in onLocation.
    locationDao.requestLocation(callback, regions);
  }

  @Override
  public void onLocationUpdate(CompletionCallback completion, Optional<BeaconRegion> regions) {
    // A location update does not match: it stops scheduled job updates and re-registers SLC.
    jobScheduler.stopUpdates();
    registerSlc(completion, regions);
  }

  @Override
  public void stop(CompletionCallback completion) {
    // Only region monitoring is stopped here, whereas start also touches job updates and the SLC
    // registration.
    regionMonitor.stop(completion);
  }
    
  @Override
  public void onJob(CompletionCallback completion, Optional<BeaconRegion> regions) {
    monitor.startMatchRun();
    monitor.putTrigger(GeofenceTraces.TraceTrigger.JOB);

    // Wrapped so the context stays retained for the whole performMatching call.
    contexts.retainContext(regions);
    performMatching(false, false, false, TriggerType.TRIGGER_JOB, completion, regions);
    contexts.releaseContext(regions);
  }

	@Override
	public void onSlcTrigger(CompletionCallback completion, Optional<BeaconRegion> regions) {
    monitor.startMatchRun();
    monitor.putTrigger(GeofenceTraces.TraceTrigger.SLC);

    performMatching(false, false, false, TriggerType.TRIGGER_SLC, completion, regions);
    contexts.releaseContext(regions);
	}
   
  @Override
  public void onJobWithRetry(CompletionCallback completion, Optional<BeaconRegion> regions) {
    monitor.startMatchRun();
    monitor.putTrigger(GeofenceTraces.TraceTrigger.JOB);

    contexts.retainContext(regions);
    // viaJob true reaches match, and from there goes to updateAndCheckMatches as the forced
    // flag.
    performMatching(false, false, true, TriggerType.TRIGGER_JOB, completion, regions);
    contexts.releaseContext(regions);
  }

  @Override
  public void onAppForeground(final CompletionCallback completion, final Optional<BeaconRegion> regions) {
    // Looks up beacons first. From the result callback, onForced runs 1000 ms later on the
    // handler, using the regions the lookup returned rather than the ones passed in.
    beaconMatcher.findBeacons(new BeaconMatcher.BeaconCallback() {
      @Override
      public void onResult(boolean success, final Optional<BeaconRegion> beaconRegions) {
        completion.begin();

        handler.schedule(new Task() {
          @Override
          public void run() {
            try {
              onForced(completion, beaconRegions);
            } finally {
              completion.end();
            }
          }
        }, 1000);
      }
    }, completion, regions);

    // These resets run right after findBeacons is issued, not in its callback. They clear the
    // scheduler, the resolver, monitoring and the stored match, cooldown, region, beacon and
    // location state, then re-enable matching with a region count of zero.
    scheduler.stop();
    matchResolver.clear();
    regionMonitor.stop(completion);
    settings.resetMatchState();
    settings.resetCooldowns();
    settings.resetRegions();
    settings.resetBeacons();
    settings.resetLocation();
    settings.setMatchingEnabled(true);
    settings.setRegionCount(0);
  }

  @Override
  public void onForced(CompletionCallback completion, Optional<BeaconRegion> regions) {
    monitor.startMatchRun();
    monitor.putTrigger(GeofenceTraces.TraceTrigger.FORCED);

    // Stops scheduled updates, then starts a forced run with updateData, so performMatching delays
    // the match by postDelayMs and the fast-matching window is ignored.
    jobScheduler.stopUpdates();
    
    performMatching(true, true, false, TriggerType.TRIGGER_ACTION, completion, regions);
  }

  final void registerSlc(CompletionCallback completion, Optional<BeaconRegion> regions) {
    // Without a stored distance, 100000 is used. Registration also needs background location,
    // which counts as allowed when unset.
    final int distance = settings.getSlcDistance().orElse(100000);
    if (settings.getBackgroundLocation().orElse(true)) {
      slcRegistrar.requestLocationUpdates(distance, completion);
    } else {
      Logger.log(context, regions, "GeofenceMatchService", "Not registering slc. " +
              "Background location is not enabled.");
    }
  }
}
