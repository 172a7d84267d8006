/*
 * Keeps the regions of the last data update in SQLite and serves them by internal id and by
 * distance. replaceAll swaps the whole table in one transaction and writes each new row id back
 * into its Region. The nearest queries read enabled rows whose matched flag is 0, rank them by
 * distance and cut them at a limit. setMatched sets and clears that flag, so a matched region
 * drops out of the nearest queries until the flag is cleared or the table is replaced. toValues
 * and fromCursor must name the same columns as the table declared in the constructor.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.data.GeofenceRepository;
import com.calravik.retail.android.internal.model.BeaconResponse;
import com.calravik.retail.android.internal.model.CooldownEntry;
import com.calravik.retail.android.internal.model.LocationFix;
import com.calravik.retail.android.internal.model.NotificationReason;
import com.calravik.retail.android.internal.model.Region;
import com.calravik.retail.android.internal.model.RegionEntry;
import com.calravik.retail.android.internal.notifications.RegionFilter;
import com.calravik.retail.android.internal.util.Distance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SQL-based GeofenceRepository: one row per region in the regions table, with the notification or
 * geotrigger it carries. The row id is the region's internal id. SQLite has no trigonometry, so
 * the nearest queries read the candidate rows and sort them by distance in Java.
 */
public final class GeofenceStore implements GeofenceRepository {
    /** The limit of the nearest queries that take none. */
    private static final int DEFAULT_LIMIT = 100;

    private final DatabaseHelper databaseHelper;

    /**
     * The migration is registered here, so a GeofenceStore must be built before anything calls
     * getDatabase, as DatabaseHelper requires.
     */
    public GeofenceStore(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;

        // matched is NOT NULL DEFAULT 0 and toValues never sets it, so every row inserted by
        // replaceAll starts unmatched; id is UNIQUE, so two regions with the same id make
        // insertOrThrow fail.
        this.databaseHelper.registerMigration(new TableMigration("regions", "internal_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE,"
                + " latitude REAL, longitude REAL, name TEXT, address TEXT, type TEXT, tag TEXT,"
                + " start_time INTEGER, end_time INTEGER, accuracy INTEGER, radius INTEGER, expanded INTEGER,"
                + " dwell INTEGER, exit_delay INTEGER, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER,"
                + " priority INTEGER, zone TEXT, active INTEGER, visible INTEGER, version INTEGER,"
                + " message TEXT, data TEXT, region_trigger TEXT, is_geotrigger INTEGER, enable_alert INTEGER,"
                + " enable_sound INTEGER, direct INTEGER, cooldowns TEXT, unique_beacon_ids TEXT,"
                + " matched INTEGER NOT NULL DEFAULT 0"));
    }

    /**
     * limit bounds only the nearest part of the result; alwaysIncludeIds can add regions beyond
     * it.
     */
    @Override
    public List<Region> findNearest(LocationFix location, int limit, boolean geofencesOnly,
            Collection<String> alwaysIncludeIds, RegionFilter.Options options) {
        if (geofencesOnly) {
            // A row whose type is NULL passes neither type selection, since SQL treats a
            // comparison with NULL as unknown.
            return nearest(location, limit, "type != ?", new String[] { "beacon" }, alwaysIncludeIds, options);
        } else {
            return nearest(location, limit, null, null, alwaysIncludeIds, options);
        }
    }

    /**
     * The same as findNearest with geofencesOnly false and the default limit of 100.
     */
    @Override
    public List<Region> findNearest(LocationFix location, Set<String> alwaysIncludeIds, RegionFilter.Options options) {
        return nearest(location, DEFAULT_LIMIT, null, null, alwaysIncludeIds, options);
    }

    @Override
    public List<Region> findNearestBeacons(LocationFix location, Set<String> alwaysIncludeIds, RegionFilter.Options options) {
        // The beacon-only counterpart, also limited to 100.
        return nearest(location, DEFAULT_LIMIT, "type = ?", new String[] { "beacon" }, alwaysIncludeIds, options);
    }

    /**
     * The limit nearest enabled, unmatched regions that pass the type selection, nearest first,
     * followed by those of alwaysIncludeIds that are further away. The candidates passed over, too
     * far away to be among them, are reported to an enabled listener as not in their geofence.
     */
    private List<Region> nearest(final LocationFix location, int limit, String typeSelection, String[] typeArgs,
            Collection<String> alwaysIncludeIds, RegionFilter.Options options) {
        // E.g. with typeSelection "type = ?" the selection is enabled = 1 AND matched = 0 AND type
        // = ?, and typeArgs fills the one placeholder.
        String selection = "enabled = 1 AND matched = 0" + (typeSelection == null ? "" : " AND " + typeSelection);
        List<Region> candidates = query(selection, typeArgs);

        // Each distance is computed once, up front, instead of on every comparison the sort makes.
        final Map<Region, Double> distances = new HashMap<>();
        for (Region region : candidates) {
            distances.put(region, Distance.distance(region, location));
        }
        // Collections.sort is stable, so regions at equal distance keep the order in which the
        // query returned them, and the query has no ORDER BY.
        Collections.sort(candidates, new Comparator<Region>() {
            @Override
            public int compare(Region a, Region b) {
                return Double.compare(distances.get(a), distances.get(b));
            }
        });

        List<Region> result = new ArrayList<>();
        List<RegionEntry> passedOver = new ArrayList<>();
        for (int i = 0; i < candidates.size(); i++) {
            Region region = candidates.get(i);
            // E.g. limit 2 and sorted regions A at 10, B at 50, C at 80 and D at 200, with D in
            // alwaysIncludeIds: the result is A, B, D, and C is passed over. A limit of 0 keeps
            // only the always-included regions.
            if (i < limit || alwaysIncludeIds.contains(region.getId())) {
                result.add(region);
            } else {
                passedOver.add(new RegionEntry(region, NotificationReason.EXIT_NOT_IN_GEOFENCE));
            }
        }
        // Passed-over regions are reported together, in distance order, with the location they
        // were measured from, and only when the options are enabled.
        if (!passedOver.isEmpty() && options.isEnabled()) {
            options.onRegionEntries(passedOver, location);
        }
        return result;
    }

    @Override
    public void setMatched(Collection<Integer> internalIds, boolean matched) {
        // An empty collection returns before the database is touched.
        if (internalIds.isEmpty()) return;

        ContentValues values = new ContentValues();
        values.put("matched", matched ? 1 : 0);
        // One ? per id, filled by toArgs in the same iteration order; e.g. ids 4 and 9 give
        // internal_id IN (?,?) with arguments 4 and 9.
        databaseHelper.getDatabase().update("regions", values, "internal_id IN (" + placeholders(internalIds.size()) + ")", toArgs(internalIds));
    }

    @Override
    public List<Region> getMatches(Collection<Integer> internalIds) {
        if (internalIds.isEmpty()) return new ArrayList<>();
        // Only rows still flagged matched come back, so an id unmatched since, or gone after
        // replaceAll, is left out without error.
        return query("matched = 1 AND internal_id IN (" + placeholders(internalIds.size()) + ")", toArgs(internalIds));
    }

    @Override
    public List<Region> getRegions(Collection<Integer> internalIds) {
        if (internalIds.isEmpty()) return new ArrayList<>();
        // Unlike getMatches, this ignores the matched and enabled flags.
        return query("internal_id IN (" + placeholders(internalIds.size()) + ")", toArgs(internalIds));
    }

    @Override
    public void replaceAll(Collection<Region> regions) {
        SQLiteDatabase database = databaseHelper.getDatabase();
        // The delete and the inserts commit together: if any insert throws, endTransaction runs
        // without setTransactionSuccessful and rolls back, so the old rows stay.
        database.beginTransaction();
        try {
            // A null where clause deletes every row.
            database.delete("regions", null, null);
            for (Region region : regions) {
                // The new row id becomes the region's internal id; AUTOINCREMENT never reuses the
                // id of a replaced region, so an id from before the update matches nothing.
                region.internalId = (int) database.insertOrThrow("regions", null, toValues(region));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    private List<Region> query(String selection, String[] selectionArgs) {
        List<Region> regions = new ArrayList<>();
        Cursor cursor = null;
        try {
            // A null column list reads all columns, which fromCursor needs.
            cursor = databaseHelper.getDatabase().query("regions", null, selection, selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                regions.add(fromCursor(cursor));
            }
        } finally {
            // Closed in finally, so a row that fromCursor cannot read still releases the cursor.
            if (cursor != null) cursor.close();
        }
        return regions;
    }

    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // E.g. count 3 gives ?,?,? and count 0 gives an empty string.
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

    private static String[] toArgs(Collection<Integer> ids) {
        String[] args = new String[ids.size()];
        int i = 0;
        for (Integer id : ids) {
            // The arguments bind as text; the integer affinity of internal_id turns them back into
            // numbers for the comparison.
            args[i++] = String.valueOf(id);
        }
        return args;
    }

    private static ContentValues toValues(Region region) {
        ContentValues values = new ContentValues();
        values.put("id", region.id);
        values.put("latitude", region.latitude);
        values.put("longitude", region.longitude);
        values.put("name", region.name);
        values.put("address", region.address);
        values.put("type", region.type);
        values.put("tag", region.tag);
        values.put("start_time", region.startTime);
        values.put("end_time", region.endTime);
        values.put("accuracy", region.accuracy);
        values.put("radius", region.radius);
        // Booleans are stored as 1 and 0, and fromCursor reads any non-zero value as true.
        values.put("expanded", region.expanded ? 1 : 0);
        values.put("dwell", region.dwell);
        values.put("exit_delay", region.exitDelay);
        values.put("enabled", region.enabled ? 1 : 0);
        values.put("uuid", region.uuid);
        values.put("major", region.major);
        values.put("minor", region.minor);
        values.put("priority", region.priority);
        values.put("zone", region.zone);
        values.put("active", region.active ? 1 : 0);
        values.put("visible", region.visible ? 1 : 0);
        values.put("version", region.version);
        values.put("message", region.message);
        values.put("data", region.data);
        values.put("region_trigger", region.trigger);
        values.put("is_geotrigger", region.isGeotrigger ? 1 : 0);
        values.put("enable_alert", region.enableAlert ? 1 : 0);
        values.put("enable_sound", region.enableSound ? 1 : 0);
        values.put("direct", region.direct ? 1 : 0);

        // Both lists are kept as JSON, with the field names of the server's response.
        try {
            JSONArray cooldowns = new JSONArray();
            for (CooldownEntry cooldown : region.cooldowns) {
                cooldowns.put(new JSONObject().put("id", cooldown.id).put("seconds", cooldown.seconds));
            }
            values.put("cooldowns", cooldowns.toString());
        } catch (JSONException e) {
            // Rethrown unchecked, so inside replaceAll it aborts the transaction and the table
            // keeps its previous rows.
            throw new IllegalArgumentException("Cooldowns of region " + region.id + " cannot be stored", e);
        }
        values.put("unique_beacon_ids", new JSONArray(region.uniqueBeaconIds).toString());
        return values;
    }

    private static Region fromCursor(Cursor c) {
        // The arguments are positional and must follow the order of the Region constructor, where
        // id comes after zone, not first.
        Region region = new Region(
                c.getDouble(c.getColumnIndexOrThrow("latitude")),
                c.getDouble(c.getColumnIndexOrThrow("longitude")),
                c.getString(c.getColumnIndexOrThrow("name")),
                c.getString(c.getColumnIndexOrThrow("address")),
                c.getString(c.getColumnIndexOrThrow("type")),
                c.getString(c.getColumnIndexOrThrow("tag")),
                c.getLong(c.getColumnIndexOrThrow("start_time")),
                c.getLong(c.getColumnIndexOrThrow("end_time")),
                c.getInt(c.getColumnIndexOrThrow("accuracy")),
                c.getInt(c.getColumnIndexOrThrow("radius")),
                c.getInt(c.getColumnIndexOrThrow("expanded")) != 0,
                c.getInt(c.getColumnIndexOrThrow("dwell")),
                c.getInt(c.getColumnIndexOrThrow("exit_delay")),
                c.getInt(c.getColumnIndexOrThrow("enabled")) != 0,
                c.getString(c.getColumnIndexOrThrow("uuid")),
                c.getInt(c.getColumnIndexOrThrow("major")),
                c.getInt(c.getColumnIndexOrThrow("minor")),
                c.getInt(c.getColumnIndexOrThrow("priority")),
                c.getString(c.getColumnIndexOrThrow("zone")),
                c.getString(c.getColumnIndexOrThrow("id")),
                c.getInt(c.getColumnIndexOrThrow("active")) != 0,
                c.getInt(c.getColumnIndexOrThrow("visible")) != 0,
                c.getInt(c.getColumnIndexOrThrow("version")));
        // Fields outside the constructor are set afterwards, internal_id included.
        region.internalId = c.getInt(c.getColumnIndexOrThrow("internal_id"));
        region.message = c.getString(c.getColumnIndexOrThrow("message"));
        region.data = c.getString(c.getColumnIndexOrThrow("data"));
        region.trigger = c.getString(c.getColumnIndexOrThrow("region_trigger"));
        region.isGeotrigger = c.getInt(c.getColumnIndexOrThrow("is_geotrigger")) != 0;
        region.enableAlert = c.getInt(c.getColumnIndexOrThrow("enable_alert")) != 0;
        region.enableSound = c.getInt(c.getColumnIndexOrThrow("enable_sound")) != 0;
        region.direct = c.getInt(c.getColumnIndexOrThrow("direct")) != 0;
        try {
            // readLists fills the region's lists from the two JSON arrays that toValues wrote.
            BeaconResponse.readLists(region, new JSONArray(c.getString(c.getColumnIndexOrThrow("cooldowns"))),
                    new JSONArray(c.getString(c.getColumnIndexOrThrow("unique_beacon_ids"))));
        } catch (JSONException e) {
            // One unreadable row fails the whole query, and the finally block in query still
            // closes the cursor.
            throw new IllegalStateException("Stored region " + region.id + " cannot be read", e);
        }
        return region;
    }
}
