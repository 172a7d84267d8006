/*
 * Immutable pairing of a region id with the name of its pending dwell.
 */
package com.calravik.retail.android.internal.model;

/**
 * A pending dwell of a region, named by when it becomes due.
 */
public final class DwellSchedule {
  public final String regionId;
  public final String name;

  public DwellSchedule(String regionId, String name) {
    this.regionId = regionId;
    this.name = name;
  }
}
