/*
 * Value type for an iBeacon identity that works as a hash key or in contains checks, because
 * equals and hashCode both use uuid, major and minor.
 */
package com.calravik.retail.android.internal.model;

import java.util.UUID;

/**
 * An iBeacon identity. Equal when uuid, major and minor are.
 */
public final class BeaconId {
  public final UUID proximityUuid;
  public final int major;
  public final int minor;

  public BeaconId(UUID proximityUuid, int major, int minor) {
    this.proximityUuid = proximityUuid;
    this.major = major;
    this.minor = minor;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof BeaconId)) {
      return false;
    }
    BeaconId other = (BeaconId) o;
    // proximityUuid must not be null, since equals and hashCode both call methods on it.
    return proximityUuid.equals(other.proximityUuid) && major == other.major && minor == other.minor;
  }

  @Override
  public int hashCode() {
    // Combines the parts with the multiplier 31, so equal ids hash equally; for example, major 1
    // and minor 2 give (h*31+1)*31+2.
    return (proximityUuid.hashCode() * 31 + major) * 31 + minor;
  }

  @Override
  public String toString() {
    return proximityUuid + ":" + major + ":" + minor;
  }
}
