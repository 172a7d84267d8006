/*
 * Immutable pair of a region and the NotificationReason a nearest query gave for passing it over.
 */
package com.calravik.retail.android.internal.model;

/**
 * A region that a nearest query passed over, with the reason.
 */
public final class RegionEntry {
  public final Region region;
  public final NotificationReason reason;

  public RegionEntry(Region region, NotificationReason reason) {
    this.region = region;
    this.reason = reason;
  }
}
