/*
 * Fixed console texts for each outcome of checking a region, with three helpers that each append
 * one kind of detail to the text.
 */
package com.calravik.retail.android.internal.model;

import java.util.Date;

/**
 * Why a region did or did not produce a notification, as shown in the console.
 */
public enum NotificationReason {
  NO_NOTIFICATION_PERMISSIONS("Notifications are disabled for this app"),
  INACCURATE_LOCATION("Location not accurate enough"),
  REJECTED_NOTIFICATION_FILTER("Rejected by the notification filter"),
  ENTER_STILL_IN_GEOFENCE("Entered, still inside the geofence"),
  EXIT_STILL_IN_GEOFENCE("Still inside the geofence"),
  ENTER_NOT_IN_GEOFENCE("Not inside the geofence"),
  EXIT_NOT_IN_GEOFENCE("Not in the geofence"),
  IN_COOLDOWN_PERIOD("In cooldown period until"),
  DWELL_SCHEDULLED("Dwell scheduled"),
  DEBUG_MODE_OFF("Debug mode is off, so no notifications are listed"),
  PUBLIC_TOKEN_NOT_SET("The public token is not set"),
  NO_LOCATION_PERMISSION("No permission to use the location"),
  NO_LOCATION_DETERMINED("No location could be determined"),
  NOTIFICATIONS_NOT_LOADED_YET("The notifications are not loaded yet");

  public final String value;

  NotificationReason(String value) {
    this.value = value;
  }

  public String withFlag(boolean isGeotransition) {
    // For example, INACCURATE_LOCATION.withFlag(true) gives "Location not accurate enough
    // (geofence transition)".
    return value + (isGeotransition ? " (geofence transition)" : " (location update)");
  }

  public String withDate(Date date) {
    // Formats the date with PendingNotification's shared formatter, in the pattern HH:mm:ss MMM d
    // yyyy with US month names.
    return value + " " + PendingNotification.dateFormat.format(date);
  }

  public String withSchedule(String name) {
    // For example, DWELL_SCHEDULLED.withSchedule(name) gives "Dwell scheduled: " followed by the
    // name.
    return value + ": " + name;
  }
}
