/*
 * Appends analytics events as rows of an SQLite events table and reads them back as formatted text
 * lines. The constructor registers the table's migration with the shared DatabaseHelper. track
 * writes one row per call, logEvent routes through track with no properties, and getEventLines
 * reads the rows back in insertion order.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.calravik.retail.android.internal.data.Analytics;
import com.calravik.retail.android.internal.util.Optional;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SQL-based Analytics: every event is kept in the events table with its name, its time in epoch
 * milliseconds and its properties as a JSON object.
 */
public final class SqlAnalytics implements Analytics {
    private final DatabaseHelper databaseHelper;

    public SqlAnalytics(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;

        // event_id autoincrements, so ordering by it gives insertion order, which getEventLines
        // relies on.
        this.databaseHelper.registerMigration(new TableMigration("events", "event_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, time INTEGER, properties TEXT"));
    }

    @Override
    public void track(String event, Date time, Map<String, String> properties) {
        ContentValues values = new ContentValues();
        values.put("name", event);
        // Stored as a long so getEventLines can rebuild a Date from it with getLong.
        values.put("time", time.getTime());
        // An empty map is stored as the text {}, not as null.
        values.put("properties", new JSONObject(properties).toString());
        // Every call adds a row, so two identical events give two rows.
        databaseHelper.getDatabase().insert("events", null, values);
    }

    @Override
    public void logEvent(String event, Date time) {
        // Same row shape as track, with properties stored as {}.
        track(event, time, Collections.<String, String>emptyMap());
    }

    /**
     * The stored events with this name, or all of them when the name is absent, oldest first, each
     * as one text line: time, name and properties.
     */
    public List<String> getEventLines(Optional<String> name) {
        // Made per call because SimpleDateFormat holds mutable state; Locale.US keeps month names
        // in English, and the time zone is the device default.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss MMM d yyyy", Locale.US);
        List<String> lines = new ArrayList<>();
        Cursor cursor = null;
        try {
            // With a name present, the selection binds it as an argument; when it is absent, the
            // null selection returns every row. Rows are ordered by event_id, which is insertion
            // order, not the stored time.
            cursor = databaseHelper.getDatabase().query("events", new String[] { "time", "name", "properties" },
                    name.isPresent() ? "name = ?" : null, name.isPresent() ? new String[] { name.get() } : null,
                    null, null, "event_id");
            while (cursor.moveToNext()) {
                lines.add(dateFormat.format(new Date(cursor.getLong(0))) + " " + cursor.getString(1) + " " + cursor.getString(2));
            }
        } finally {
            // Closed in finally so a failing query or format does not leave the cursor open.
            if (cursor != null) cursor.close();
        }
        return lines;
    }
}
