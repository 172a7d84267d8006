/*
 * Extends Coordinate with an accuracy in meters; toString prints, for example, 52.1,4.3 (25.0m).
 */
package com.calravik.retail.android.internal.model;

/**
 * A location with its accuracy in meters.
 */
public final class LocationFix extends Coordinate {
  public final float accuracy;

  public LocationFix(double latitude, double longitude, float accuracy) {
    super(latitude, longitude);
    this.accuracy = accuracy;
  }

  @Override
  public String toString() {
    return getLatitude() + "," + getLongitude() + " (" + accuracy + "m)";
  }
}
