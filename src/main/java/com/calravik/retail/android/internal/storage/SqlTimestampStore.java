/*
 * Stores id-to-time pairs in a timestamps table shared by several instances, each scoped by its
 * own kind string. Every read and write keys on kind, so the same id can carry different times in
 * different roles. put overwrites on kind and id, get reads a single value back, and each
 * interface method maps onto one of these two.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.calravik.retail.android.internal.data.HandledStore;
import com.calravik.retail.android.internal.data.MatchRecorder;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.Date;
import java.util.List;

/**
 * SQL-based map from id to timestamp, for the match recorder (cooldown ids), the handled store
 * (opened notification ids) and the sent tracker (unique beacon ids). Each instance keeps its own
 * kind of rows in the shared timestamps table, and clear removes only those, so one instance is
 * made for each role.
 */
public final class SqlTimestampStore implements MatchRecorder, HandledStore, SentTracker {
    private final DatabaseHelper databaseHelper;
    private final String kind;

    /**
     * @param kind the name of this instance's rows, e.g. "match", "handled" or "sent"
     */
    public SqlTimestampStore(DatabaseHelper databaseHelper, String kind) {
        this.databaseHelper = databaseHelper;
        this.kind = kind;

        // Every instance registers the same table migration. With kind in the primary key, each id
        // has one row per kind.
        this.databaseHelper.registerMigration(new TableMigration("timestamps", "kind TEXT, id TEXT, time INTEGER, PRIMARY KEY (kind, id)"));
    }

    private void put(String id, long time) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("id", id);
        values.put("time", time);
        // replace keeps one row per kind and id, so a later put overwrites the time. For example,
        // recordMatch(a, 100) and then recordMatch(a, 200) leaves 200.
        databaseHelper.getDatabase().replace("timestamps", null, values);
    }

    private Optional<Long> get(String id) {
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getDatabase().query("timestamps", new String[] { "time" }, "kind = ? AND id = ?",
                    new String[] { kind, id }, null, null, null);
            // The primary key allows at most one row. The result is Absent when the id was never
            // stored under this kind or clear has removed it.
            if (cursor.moveToFirst()) {
                return new Present<>(cursor.getLong(0));
            } else {
                return Absent.instance();
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public void recordMatch(String cooldownId, long timestamp) {
        put(cooldownId, timestamp);
    }

    @Override
    public Optional<Long> getLastMatch(String cooldownId) {
        return get(cooldownId);
    }

    /**
     * A notification once handled stays handled; the date is not compared.
     */
    @Override
    public boolean isHandled(String notificationId, Date date) {
        // Returns true for any date once markHandled has stored a row, until clear removes it.
        return get(notificationId).isPresent();
    }

    @Override
    public void markHandled(String notificationId, Date date) {
        // Stored as epoch milliseconds.
        put(notificationId, date.getTime());
    }

    @Override
    public void markSent(List<String> uniqueBeaconIds, long timestamp) {
        // Each id is written with its own replace and the same timestamp. An empty list writes
        // nothing, and the writes are not wrapped in a transaction.
        for (String uniqueBeaconId : uniqueBeaconIds) {
            put(uniqueBeaconId, timestamp);
        }
    }

    @Override
    public void clear() {
        // Deletes only this kind's rows; the other roles' rows in the shared table stay.
        databaseHelper.getDatabase().delete("timestamps", "kind = ?", new String[] { kind });
    }
}
