/*
 * Snapshot of a region for one console row: position, id and tag are copied from the region at
 * construction, while distance and sentDate stay mutable for later updates.
 */
package com.calravik.retail.android.internal.model;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A region as the console lists it: where it is, how far away, and why it was or was not sent.
 */
public final class PendingNotification {
  public static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss MMM d yyyy", Locale.US);

  public final Region region;
  public final double latitude;
  public final double longitude;
  public final String notificationId;
  public final String notificationTag;
  public final String reason;
  public int distance;
  public String sentDate = "";

  public PendingNotification(Region region, double distance, String reason) {
    this.region = region;
    this.latitude = region.latitude;
    this.longitude = region.longitude;
    this.notificationId = region.id;
    this.notificationTag = region.tag;
    // The cast truncates toward zero, so 152.9 becomes 152.
    this.distance = (int) distance;
    this.reason = reason;
  }
}
