/*
 * Immutable latitude and longitude in degrees; the getters are final, so subclasses such as
 * LocationFix can add fields but cannot change how the point is read.
 */
package com.calravik.retail.android.internal.model;

/**
 * A point in degrees.
 */
public class Coordinate {
  private final double latitude;
  private final double longitude;

  public Coordinate(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public final double getLatitude() {
    return latitude;
  }

  public final double getLongitude() {
    return longitude;
  }
}
