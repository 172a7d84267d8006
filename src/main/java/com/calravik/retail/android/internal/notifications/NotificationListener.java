/*
 * Receives the matching code's decisions and the session events for the event log and the console
 * state. The callbacks fall into three groups. The first is per-region results: cooldowns,
 * transitions, location checks, filter results, passed-over entries and dwell schedules. The
 * second is the run boundaries: onStart and onStop, with recordStart and recordEnd carrying their
 * times. The third is state changes: tracking, permission, resume and pause.
 */
package com.calravik.retail.android.internal.notifications;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.model.RegionEntry;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Hears what the matching code decides, region by region, and the session events, for the event
 * log and the session state that the console shows.
 */
public interface NotificationListener {

    /**
     * A match run starts checking regions.
     */
    void onStart();

    /**
     * The fix a match run checks the regions against.
     */
    void pushLocation(LocationFix location);

    /**
     * The region is in its cooldown period until date.
     */
    void logCooldown(Region region, Date date);

    /**
     * Gives a region's inside state before and after a geofence transition, together with the fix
     * that was checked.
     */
    void onGeofenceTransition(Region region, boolean wasInGeofence, boolean isInGeofence,
            LocationFix location);

    /**
     * A region was checked against a location fix.
     */
    void onLocationUpdate(Region region, boolean wasInGeofence, boolean isInGeofence, boolean isAccurate,
            LocationFix location);

    /**
     * regionCollection holds the regions of the notifications that passed the app's filter.
     */
    void logFilteredNotifications(Collection<Region> regionCollection,
            List<FilterableNotification> filteredNotifications);

    /**
     * Takes the time at which a match run started.
     */
    void recordStart(Date date);

    /**
     * Takes the regions a nearest query passed over, each with its reason, together with the fix
     * that was checked.
     */
    void logRegionEvents(List<RegionEntry> regionEntries, LocationFix location);

    void logDwellSchedules(Set<Region> regionsOfInterest, Set<String> dwellersTriggered, boolean isBeacon);

    /**
     * matchRunFailedDueToLocation: the match run failed for want of a location fix.
     */
    void onTrackingChanged(boolean matchRunFailedDueToLocation);

    void onStop();

    void recordEnd(Date date);

    /**
     * matchRunFailedDueToLocationPermission: the match run failed for want of the location permission.
     */
    void onPermissionChanged(boolean matchRunFailedDueToLocationPermission);

    /**
     * A match run is over: it sent nothing, or its regions were refreshed. Pending distances and the
     * last location are brought up to date.
     */
    void onResume();

    void onPause();
}
