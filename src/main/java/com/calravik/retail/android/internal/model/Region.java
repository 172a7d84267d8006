/*
 * One geofence or beacon region. The constructor stores the server fields and derives center,
 * isBeacon, isGeofence and the optional BeaconId from them, while message, trigger, cooldowns and
 * the other public fields are set afterwards. Identity rests only on id, so regions with the same
 * id but different fields are equal and collide in sets and maps.
 */
package com.calravik.retail.android.internal.model;

import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A geofence or beacon region with the notification or geotrigger it carries. Two regions are
 * equal when their ids are. The constructor sets the region itself; the store fills in the
 * notification and bookkeeping fields below it.
 */
public final class Region {
  public final double latitude;
  public final double longitude;
  public final String name;
  public final String address;
  /** "geofence" or "beacon". */
  public final String type;
  public final String tag;
  /** Epoch milliseconds; 0 leaves that end open. */
  public final long startTime;
  public final long endTime;
  public final int accuracy;
  public final int radius;
  public final boolean expanded;
  /** Seconds inside before the notification is due; 0 sends on entry. */
  public final int dwell;
  public final int exitDelay;
  public final boolean enabled;
  public final String uuid;
  public final int major;
  public final int minor;
  public final int priority;
  public final String zone;
  public final String id;
  public final boolean active;
  public final boolean visible;
  public final int version;

  public final Coordinate center;
  public final boolean isBeacon;
  public final boolean isGeofence;
  public final Optional<BeaconId> beacon;

  public int internalId;
  public String message = "";
  public String data = "";
  /** "enter" or "exit". */
  public String trigger = "enter";
  public boolean isGeotrigger;
  public boolean enableAlert;
  public boolean enableSound;
  /** Sent as soon as the location is inside, without dwell or pending. */
  public boolean direct;
  public boolean inCooldown;
  public boolean suppressed;
  /**
   * Each region starts with its own empty lists, which BeaconResponse.readLists appends to.
   */
  public List<CooldownEntry> cooldowns = new ArrayList<>();
  public List<String> uniqueBeaconIds = new ArrayList<>();

  public Region(double latitude, double longitude, String name, String address, String type, String tag,
      long startTime, long endTime, int accuracy, int radius, boolean expanded, int dwell, int exitDelay,
      boolean enabled, String uuid, int major, int minor, int priority, String zone, String id,
      boolean active, boolean visible, int version) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.name = name;
    this.address = address;
    this.type = type;
    this.tag = tag;
    this.startTime = startTime;
    this.endTime = endTime;
    this.accuracy = accuracy;
    this.radius = radius;
    this.expanded = expanded;
    this.dwell = dwell;
    this.exitDelay = exitDelay;
    this.enabled = enabled;
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
    this.priority = priority;
    this.zone = zone;
    this.id = id;
    this.active = active;
    this.visible = visible;
    this.version = version;
    this.center = new Coordinate(latitude, longitude);
    this.isBeacon = "beacon".equals(type);
    // Any type other than exactly "beacon", including null or a different spelling, counts as a
    // geofence.
    this.isGeofence = !isBeacon;
    // Only a beacon region with a non-empty uuid gets a BeaconId. UUID.fromString throws
    // IllegalArgumentException for a malformed uuid, so one bad value fails the construction; a
    // geofence keeps beacon Absent even when it has a uuid.
    this.beacon = isBeacon && uuid != null && !uuid.isEmpty()
        ? new Present<>(new BeaconId(UUID.fromString(uuid), major, minor))
        : Absent.<BeaconId>instance();
  }

  /**
   * getId and identifier both return the same id.
   */
  public String getId() {
    return id;
  }

  public String identifier() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    // id must not be null, since equals and hashCode both call methods on it.
    return o instanceof Region && id.equals(((Region) o).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id + " (" + name + ")";
  }
}
