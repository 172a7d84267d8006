/*
 * Keeps per-region dwell timers in one dwell_states table, keyed by region id, beacon partition
 * and state. registerTrigger records a dwell start and drops any pending row for the region.
 * addPendingRegions schedules regions to fall due after their dwell seconds, and getDueRegionIds,
 * nextDue and removePendingRegions let the caller poll and clear them. markDwelled and
 * expiredDwells manage the marked rows: markDwelled sets which regions are marked, and
 * expiredDwells reports those marked for at least their exitDelay. All times come from the
 * injected clock.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calravik.retail.android.internal.core.Clock;
import com.calravik.retail.android.internal.data.DwellScheduleStore;
import com.calravik.retail.android.internal.model.DwellSchedule;
import com.calravik.retail.android.internal.model.Region;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * SQL-based DwellScheduleStore. The dwell_states table has one row per region, partition and
 * state ("dwell", "marked" or "pending"), with the time the state began and, for a pending
 * region, the time it is due. Times are epoch milliseconds from the clock.
 */
public final class SqlDwellScheduleStore implements DwellScheduleStore {
    private final DatabaseHelper databaseHelper;
    private final Clock clock;

    public SqlDwellScheduleStore(DatabaseHelper databaseHelper, Clock clock) {
        this.databaseHelper = databaseHelper;
        this.clock = clock;

        // Because state is part of the key, a region can hold one dwell, one marked and one
        // pending row per partition at the same time; CONFLICT_IGNORE and replace below both act
        // on this key.
        this.databaseHelper.registerMigration(new TableMigration("dwell_states", "region_id TEXT, is_beacon INTEGER, state TEXT, since INTEGER,"
                + " due INTEGER, PRIMARY KEY (region_id, is_beacon, state)"));
    }

    @Override
    public Set<String> dwellIds(boolean isBeacon) {
        // Ids that registerTrigger has recorded in this partition.
        return ids("state = 'dwell' AND is_beacon = ?", new String[] { partition(isBeacon) });
    }

    @Override
    public Set<String> exitIds(boolean isBeacon) {
        return ids("state = 'marked' AND is_beacon = ?", new String[] { partition(isBeacon) });
    }

    @Override
    public void markDwelled(Set<String> ids, boolean isBeacon) {
        SQLiteDatabase database = databaseHelper.getDatabase();
        long now = clock.currentTimeMillis();
        // The prune and the inserts run in one transaction so they apply together; the exitIds
        // read inside it goes to the same database.
        database.beginTransaction();
        try {
            // Marked rows whose id is not in the new set are deleted, so afterwards the marked set
            // equals ids exactly. For example, marked {a, b} with ids {b, c} leaves b with its old
            // time and c with now.
            for (String marked : exitIds(isBeacon)) {
                if (!ids.contains(marked)) {
                    database.delete("dwell_states", "region_id = ? AND is_beacon = ? AND state = 'marked'",
                            new String[] { marked, partition(isBeacon) });
                }
            }
            for (String id : ids) {
                // Ignored when the region is already marked, so it keeps its first time.
                database.insertWithOnConflict("dwell_states", null, values(id, isBeacon, "marked", now, 0),
                        SQLiteDatabase.CONFLICT_IGNORE);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public Collection<Region> expiredDwells(Set<Region> regions, boolean isBeacon) {
        SQLiteDatabase database = databaseHelper.getDatabase();
        long now = clock.currentTimeMillis();
        List<Region> expired = new ArrayList<>();
        for (Region region : regions) {
            String[] args = new String[] { region.getId(), partition(isBeacon) };
            Cursor cursor = null;
            try {
                cursor = database.query("dwell_states", new String[] { "since" },
                        "region_id = ? AND is_beacon = ? AND state = 'marked'", args, null, null, null);
                // A region is expired once exitDelay seconds have passed since it was marked. For
                // example, since 1000, exitDelay 30 and now 31000 give 31000 <= 31000, so it is
                // expired. A region with no marked row is never expired here.
                if (cursor.moveToFirst() && cursor.getLong(0) + region.exitDelay * 1000L <= now) {
                    expired.add(region);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        // The deletes come after the scan, so each expired region is returned once and has to be
        // marked again before it can expire again.
        for (Region region : expired) {
            database.delete("dwell_states", "region_id = ? AND is_beacon = ? AND state = 'marked'",
                    new String[] { region.getId(), partition(isBeacon) });
        }
        return expired;
    }

    @Override
    public void registerTrigger(String regionId, boolean isBeacon) {
        SQLiteDatabase database = databaseHelper.getDatabase();
        // is_beacon is not in this where clause, so pending rows for the id are removed in both
        // partitions before the dwell row is written.
        database.delete("dwell_states", "region_id = ? AND state = 'pending'", new String[] { regionId });
        // replace overwrites an existing dwell row, so since is reset to now on every trigger.
        database.replace("dwell_states", null, values(regionId, isBeacon, "dwell", clock.currentTimeMillis(), 0));
    }

    @Override
    public Set<String> getPendingRegionIds(boolean isBeacon) {
        return ids("state = 'pending' AND is_beacon = ?", new String[] { partition(isBeacon) });
    }

    @Override
    public void addPendingRegions(Set<Region> regions) {
        SQLiteDatabase database = databaseHelper.getDatabase();
        long now = clock.currentTimeMillis();
        // The partition comes from region.isBeacon, not from an argument. The due time is now plus
        // dwell seconds: now 5000 and dwell 60 give 65000.
        for (Region region : regions) {
            // Ignored when the region is already pending, so it keeps its due time.
            database.insertWithOnConflict("dwell_states", null,
                    values(region.getId(), region.isBeacon, "pending", now, now + region.dwell * 1000L),
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    @Override
    public void removePendingRegions(Set<String> regionIds) {
        SQLiteDatabase database = databaseHelper.getDatabase();
        for (String regionId : regionIds) {
            // Like registerTrigger, this deletes pending rows for the id in both partitions.
            database.delete("dwell_states", "region_id = ? AND state = 'pending'", new String[] { regionId });
        }
    }

    @Override
    public Set<String> getDueRegionIds(boolean isBeacon) {
        // A row due exactly now counts as due. The bound text time is compared numerically because
        // the due column has INTEGER affinity.
        return ids("state = 'pending' AND is_beacon = ? AND due <= ?",
                new String[] { partition(isBeacon), String.valueOf(clock.currentTimeMillis()) });
    }

    @Override
    public long nextDue() {
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getDatabase().rawQuery(
                    "SELECT MIN(due) FROM dwell_states WHERE state = 'pending' AND due > ?",
                    new String[] { String.valueOf(clock.currentTimeMillis()) });
            // Returns the earliest future due time across both partitions. MIN over no rows yields
            // a single NULL, which maps to 0 for nothing scheduled; rows already due are left out.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public Set<DwellSchedule> getDwellSchedules(boolean isBeacon) {
        // Due times are formatted in the device time zone for display.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss MMM d yyyy", Locale.US);
        Set<DwellSchedule> schedules = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getDatabase().query("dwell_states", new String[] { "region_id", "due" },
                    "state = 'pending' AND is_beacon = ?", new String[] { partition(isBeacon) }, null, null, null);
            while (cursor.moveToNext()) {
                schedules.add(new DwellSchedule(cursor.getString(0), dateFormat.format(new Date(cursor.getLong(1)))));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return schedules;
    }

    /**
     * Shared reader for the id queries; returning a set keeps each id once.
     */
    private Set<String> ids(String selection, String[] selectionArgs) {
        Set<String> ids = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getDatabase().query("dwell_states", new String[] { "region_id" }, selection,
                    selectionArgs, null, null, null);
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return ids;
    }

    private static String partition(boolean isBeacon) {
        // Bound as text and compared numerically with the INTEGER is_beacon column, matching the 1
        // or 0 written by values.
        return isBeacon ? "1" : "0";
    }

    /**
     * dwell and marked rows get due 0, which is why nextDue and getDueRegionIds also filter on
     * state = 'pending'.
     */
    private static ContentValues values(String regionId, boolean isBeacon, String state, long since, long due) {
        ContentValues values = new ContentValues();
        values.put("region_id", regionId);
        values.put("is_beacon", isBeacon ? 1 : 0);
        values.put("state", state);
        values.put("since", since);
        values.put("due", due);
        return values;
    }
}
