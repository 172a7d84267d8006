/*
 * Receives location, geofence, dwell and lifecycle events and turns them into pending notification
 * entries and reason strings in the event log, while recording session times and match-run flags
 * in the session store. Most entry points first check the enabled flag and the region's cooldown
 * and suppression through shouldNotify, then pick a reason string and log it. When the system has
 * notifications turned off for the app, a notification entry is still logged, but with a
 * no-permission reason. Locations pushed between resumes are kept in recentLocations, and onResume
 * uses the oldest of them to recompute distances of pending notifications before trimming the
 * list.
 */
package com.calravik.retail.android.internal.notifications;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.StateSettings;
import com.calravik.retail.android.internal.model.ConsoleState;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.DwellSchedule;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.NotificationReason;
import com.calravik.retail.android.internal.model.PendingNotification;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.model.RegionEntry;
import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.data.DwellScheduleStore;
import com.calravik.retail.android.internal.service.EventLog;
import com.calravik.retail.android.internal.data.GeofenceRepository;
import com.calravik.retail.android.internal.data.NotificationHistory;
import com.calravik.retail.android.internal.core.Settings;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Distance;
import com.calravik.retail.android.internal.util.Geo;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Preconditions;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public final class NotificationHandler implements NotificationListener {

  public final StateSettings stateSettings;

  @SuppressWarnings("unused")
  public interface Callback {

    /**
     * Receives the state built by CallbackTask, holding either a reason string or the list of
     * pending notifications.
     */
    public void onNotifications(ConsoleState result);
  }

  private Optional<Date> enterTimestamp = Absent.absent();
  private Optional<Date> exitTimestamp = Absent.absent();
  private Optional<Date> dwellTimestamp = Absent.absent();
  private Optional<Date> inaccurateTimestamp = Absent.absent();

  final EventLog eventLog;
  final Settings sessionStore;
  private final GeofenceRepository geofenceRepository;
  final NotificationHistory notificationHistory;
  private final Clock clock;
  public final boolean enabled;
  private final DwellScheduleStore dwellScheduleStore;
  private final Context context;

  /**
   * pushLocation adds to the front, so the first element is the newest fix and the last is the
   * oldest; onResume removes at most one element per call.
   */
  private LinkedList<LocationFix> recentLocations;

  /**
   * @param enabled A flag to enable or disable the notification handler.
   */
  public NotificationHandler(EventLog eventLog, Settings sessionStore,
      GeofenceRepository geofenceRepository, NotificationHistory notificationHistory,
      Clock clock, StateSettings stateSettings, Context context,
      DwellScheduleStore dwellScheduleStore, boolean enabled) {
    Preconditions.checkNotNull(eventLog);
    Preconditions.checkNotNull(sessionStore);
    Preconditions.checkNotNull(geofenceRepository);
    Preconditions.checkNotNull(notificationHistory);
    Preconditions.checkNotNull(clock);
    Preconditions.checkNotNull(stateSettings);
    Preconditions.checkNotNull(dwellScheduleStore);

    this.enabled = enabled;
    this.eventLog = eventLog;
    this.sessionStore = sessionStore;
    this.geofenceRepository = geofenceRepository;
    this.notificationHistory = notificationHistory;
    this.clock = clock;
    this.stateSettings = stateSettings;
    this.dwellScheduleStore = dwellScheduleStore;
    this.context = context;

    recentLocations = new LinkedList<>();
  }

  /**
   * Reason entries for a region are dropped entirely when notifications are disabled for the app,
   * unlike logNotification, which still records an entry.
   */
  private void logRegionReason(String regionId, String notificationReason) {
    if (notificationsAllowed()) {
      eventLog.log(regionId, notificationReason);
    }
  }

  /**
   * Always logs an entry carrying the region's distance from the fix; only the reason changes,
   * replaced by the no-notification-permissions reason when the system has notifications off for
   * the app.
   */
  private void logNotification(Region region, String notificationReason, LocationFix location) {
    double distance = Distance.between(region, location);

    if (notificationsAllowed()) {
      eventLog.log(new PendingNotification(region, distance, notificationReason));
    } else {
      eventLog.log(new PendingNotification(region, distance,
          NotificationReason.NO_NOTIFICATION_PERMISSIONS.value));
    }
  }

  private boolean shouldNotify(Region region) {
    // A disabled handler, a region in cooldown or a suppressed region produces no log entries from
    // any caller that checks this.
    return enabled && !region.inCooldown && !region.suppressed;
  }

  private void handleGeofenceEvent(Region region, boolean wasInGeofence, boolean isInGeofence,
      LocationFix location, boolean isGeotransition) {

    if (!shouldNotify(region)) {
      return;
    }
    String notificationReason;

    // The reason comes from membership before and after: still inside gives
    // enter-still-in-geofence, inside then outside gives exit-still-in-geofence. withFlag receives
    // isGeotransition, which is true from onGeofenceTransition and false from onLocationUpdate.
    if (wasInGeofence && isInGeofence) {
      notificationReason = NotificationReason.ENTER_STILL_IN_GEOFENCE.withFlag(isGeotransition);
    } else if (wasInGeofence) {
      notificationReason = NotificationReason.EXIT_STILL_IN_GEOFENCE.withFlag(isGeotransition);
    } else if (isInGeofence) {
      notificationReason = NotificationReason.ENTER_NOT_IN_GEOFENCE.withFlag(isGeotransition);
    } else {
      notificationReason = NotificationReason.EXIT_NOT_IN_GEOFENCE.withFlag(isGeotransition);
      logNotification(region, notificationReason, location);
      return;
    }

    logNotification(region, notificationReason, location);
  }

  @Override
  public void onStart() {
    if (enabled) {
      eventLog.start();
    }
  }

  @Override
  public void pushLocation(LocationFix location) {
    // push inserts at the head of the LinkedList and nothing is removed here, so the list grows
    // until onResume trims it.
    recentLocations.push(location);
  }

  @Override
  public void logCooldown(Region region, Date date) {
    if (shouldNotify(region)) {
      logRegionReason(region.getId(), NotificationReason.IN_COOLDOWN_PERIOD.withDate(date));
    }
  }

  @Override
  public void onGeofenceTransition(Region region, boolean wasInGeofence,
      boolean isInGeofence, LocationFix location) {
    handleGeofenceEvent(region, wasInGeofence, isInGeofence, location, true);
  }

  @Override
  public void onLocationUpdate(Region region, boolean wasInGeofence, boolean isInGeofence,
      boolean isAccurate, LocationFix location) {
    // Inaccurate fixes never reach the geofence reasons: they log an inaccurate-location entry for
    // a notifiable region and stop.
    if (!isAccurate) {
      if (shouldNotify(region)) {
        logNotification(region, NotificationReason.INACCURATE_LOCATION.value, location);
      }
      return;
    }
    handleGeofenceEvent(region, wasInGeofence, isInGeofence, location, false);
  }

  @Override
  public void logFilteredNotifications(Collection<Region> regionCollection,
      List<FilterableNotification> filteredNotifications) {
    if (!enabled) {
      return;
    }

    // Filtered notifications are mapped to their internal ids. Every region the repository returns
    // for those ids that is missing from regionCollection is logged as rejected by the filter; for
    // example, ids for regions A and B with regionCollection holding only A log a rejection for B.
    Collection<Integer> notificationIds = new ArrayList<>();
    for (final FilterableNotification filteredNotification : filteredNotifications) {
      notificationIds.add(filteredNotification.getInternalId());
    }

    for (final Region region : geofenceRepository.getRegions(notificationIds)) {
      if (!regionCollection.contains(region)) {
        logRegionReason(region.getId(), NotificationReason.REJECTED_NOTIFICATION_FILTER.value);
      }
    }
  }

  @Override
  public void recordStart(Date date) {
    sessionStore.setSessionStart(date);
  }

  @Override
  public void logRegionEvents(List<RegionEntry> regionEntries, LocationFix location) {
    for (final RegionEntry regionEntry : regionEntries) {
      Region region = regionEntry.region;

      if (!shouldNotify(region)) {
        continue;
      }

      logNotification(region, regionEntry.reason.value, location);
    }
  }

  @Override
  public void logDwellSchedules(Set<Region> regionsOfInterest, Set<String> dwellersTriggered,
      boolean isBeacon) {
    if (!enabled) {
      return;
    }

    Set<DwellSchedule> dwellSchedules = dwellScheduleStore.getDwellSchedules(isBeacon);
    for (final Region region : regionsOfInterest) {
      if (!shouldNotify(region)) {
        continue;
      }

      for (DwellSchedule dwellSchedule : dwellSchedules) {
        // A schedule is logged only when it belongs to this region and the region has not already
        // triggered a dwell. Each matching schedule yields its own entry, so two schedules for one
        // region log twice.
        if (!(region.getId().equals(dwellSchedule.regionId) &&
            !dwellersTriggered.contains(region.getId()))) {
          continue;
        }
        String notificationReason = NotificationReason.DWELL_SCHEDULLED
            .withSchedule(dwellSchedule.name);
        logRegionReason(region.getId(), notificationReason);
      }
    }
  }

  @Override
  public void onTrackingChanged(boolean matchRunFailedDueToLocation) {
    // this.enabled gates the call, and matchRunFailedDueToLocation, whether the match run failed
    // for want of a location, gets stored.
    if (this.enabled) {
      sessionStore.setMatchRunFailedDueToLocation(matchRunFailedDueToLocation);
    }
  }

  @Override
  public void onStop() {
    if (enabled) {
      eventLog.stop();
    }
  }

  @Override
  public void recordEnd(Date date) {
    sessionStore.setSessionEnd(date);
  }

  @Override
  public void onPermissionChanged(boolean matchRunFailedDueToLocationPermission) {
    if (enabled) {
      sessionStore.setMatchRunFailedDueToLocationPermission(matchRunFailedDueToLocationPermission);
    }
  }

  private boolean notificationsAllowed() {
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  @Override
  public void onResume() {

    if (!enabled) {
      return;
    }

    sessionStore.setResumeTime(clock.calendar().getTime());

    eventLog.resume();

    Optional<Coordinate> lastLocation;

    if (!recentLocations.isEmpty()) {
      // getLast is the oldest fix still held: after pushing a and then b, the list is [b, a] and a
      // is used.
      lastLocation = new Present<>(recentLocations.getLast());
    } else {
      lastLocation = Absent.absent();
    }

    if (!lastLocation.isAbsent()) {
      // update the distance of every pending notification to the oldest remaining location
      for (PendingNotification notification : eventLog.getNotificationsList()) {
        Coordinate locationCoord = new Coordinate(notification.latitude, notification.longitude);

        double distanceMeters = Geo.distanceMeters(locationCoord, lastLocation.get());
        // The int cast truncates the distance to whole meters, so 12.9 m becomes 12.
        eventLog.updateDistance(notification.region, (int) distanceMeters);
      }

    }

    // trim the recent locations, but always keep one
    if (recentLocations.size() > 1) {
      // Dropping the oldest fix means the next resume measures from the one pushed after it; a
      // list of three fixes leaves two.
      recentLocations.removeLast();
    }

    // store the most recently pushed location
    if (recentLocations.size() > 0) {
      sessionStore.setLastLocation(recentLocations.getFirst());
    }
  }

  @Override
  public void onPause() {
    if (enabled) {
      sessionStore.setPauseTime(clock.calendar().getTime());
      eventLog.pause();
    }
  }
}
