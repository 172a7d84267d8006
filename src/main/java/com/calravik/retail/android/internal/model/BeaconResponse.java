/*
 * Parses a server payload held in a ByteBuffer into regions and beacon UUIDs. fromByteBuffer
 * decodes the remaining bytes as UTF-8 JSON and builds each region with readRegion, which sets the
 * constructor fields and the notification fields and then lets readLists add cooldowns and unique
 * beacon ids. Any JSONException on the way becomes an IllegalArgumentException.
 */
package com.calravik.retail.android.internal.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The data the server sends, as a data update or a push payload: UTF-8 JSON with "regions" (each
 * a region with its notification, keyed by Region's field names) and "beaconUuids".
 */
public final class BeaconResponse {
  public final List<Region> regions;
  public final Set<String> beaconUuids;

  public BeaconResponse(List<Region> regions, Set<String> beaconUuids) {
    this.regions = regions;
    this.beaconUuids = beaconUuids;
  }

  public static BeaconResponse fromByteBuffer(ByteBuffer buffer) {
    // Reads from the buffer's position to its limit and advances the position, so the same buffer
    // yields no bytes a second time unless it is rewound.
    byte[] bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
    try {
      JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      List<Region> regions = new ArrayList<>();
      JSONArray regionArray = json.optJSONArray("regions");
      // A missing or non-array "regions" value gives an empty list rather than an error.
      for (int i = 0; regionArray != null && i < regionArray.length(); i++) {
        regions.add(readRegion(regionArray.getJSONObject(i)));
      }
      // The LinkedHashSet drops duplicate UUIDs and keeps the order of their first appearance; for
      // example, [a, b, a] becomes [a, b].
      Set<String> uuids = new LinkedHashSet<>();
      JSONArray uuidArray = json.optJSONArray("beaconUuids");
      for (int i = 0; uuidArray != null && i < uuidArray.length(); i++) {
        uuids.add(uuidArray.getString(i));
      }
      return new BeaconResponse(regions, uuids);
    } catch (JSONException e) {
      throw new IllegalArgumentException("Malformed response", e);
    }
  }

  private static Region readRegion(JSONObject o) throws JSONException {
    // latitude, longitude, radius and id are required and throw JSONException when absent, which
    // fails the whole response. The other fields fall back to defaults: type to geofence; enabled,
    // active and visible to true; other numbers and flags to 0 or false; strings to empty.
    Region region = new Region(o.getDouble("latitude"), o.getDouble("longitude"), o.optString("name"),
        o.optString("address"), o.optString("type", "geofence"), o.optString("tag"), o.optLong("startTime"),
        o.optLong("endTime"), o.optInt("accuracy"), o.getInt("radius"), o.optBoolean("expanded"),
        o.optInt("dwell"), o.optInt("exitDelay"), o.optBoolean("enabled", true), o.optString("uuid"),
        o.optInt("major"), o.optInt("minor"), o.optInt("priority"), o.optString("zone"), o.getString("id"),
        o.optBoolean("active", true), o.optBoolean("visible", true), o.optInt("version"));
    region.message = o.optString("message");
    region.data = o.optString("data");
    // Defaults to "enter" when the payload has no trigger.
    region.trigger = o.optString("trigger", "enter");
    region.isGeotrigger = o.optBoolean("isGeotrigger");
    region.enableAlert = o.optBoolean("enableAlert");
    region.enableSound = o.optBoolean("enableSound");
    region.direct = o.optBoolean("direct");
    readLists(region, o.optJSONArray("cooldowns"), o.optJSONArray("uniqueBeaconIds"));
    return region;
  }

  /**
   * Adds the region's cooldowns and unique beacon ids, as the response lists them; a null list
   * adds none.
   */
  public static void readLists(Region region, JSONArray cooldowns, JSONArray beaconIds) throws JSONException {
    for (int i = 0; cooldowns != null && i < cooldowns.length(); i++) {
      JSONObject c = cooldowns.getJSONObject(i);
      // Each cooldown needs both id and seconds; a missing one fails the whole response.
      region.cooldowns.add(new CooldownEntry(c.getString("id"), c.getInt("seconds")));
    }
    for (int i = 0; beaconIds != null && i < beaconIds.length(); i++) {
      region.uniqueBeaconIds.add(beaconIds.getString(i));
    }
  }
}
