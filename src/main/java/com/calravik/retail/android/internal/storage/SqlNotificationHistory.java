/*
 * Keeps a log of sent notifications and geotriggers in a sent_history table keyed by match id,
 * with the kind column telling the two apart. record writes or overwrites a row with date_opened
 * set to 0, and markOpened or markGeotriggerHandled later stamp that column. Every read goes
 * through query, which maps rows to SentNotification in send-time order. first picks the oldest
 * row, and the two-argument getSentNotification picks the latest.
 */
package com.calravik.retail.android.internal.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.calravik.retail.android.FilterableNotification;
import com.calravik.retail.android.Geotrigger;
import com.calravik.retail.android.SentNotification;
import com.calravik.retail.android.internal.data.NotificationHistory;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.util.ArrayList;

/**
 * SQL-based NotificationHistory. The sent_history table has one row per match id, of kind
 * "notification" or "geotrigger", with the region id, message (a geotrigger's name), data, the
 * time it was sent and the time it was opened or handled, 0 until then.
 */
public final class SqlNotificationHistory implements NotificationHistory {
    /**
     * query reads the columns by index in this order: 0 to 3 as strings, 4 and 5 as longs.
     */
    private static final String[] COLUMNS = { "notification_id", "match_id", "message", "data", "date_sent", "date_opened" };

    private final DatabaseHelper databaseHelper;

    public SqlNotificationHistory(DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;

        // match_id alone is the primary key, so a notification and a geotrigger with the same
        // match id share one row, and the later record replaces the earlier one.
        this.databaseHelper.registerMigration(new TableMigration("sent_history", "match_id TEXT PRIMARY KEY, kind TEXT, notification_id TEXT,"
                + " message TEXT, data TEXT, date_sent INTEGER, date_opened INTEGER"));
    }

    @Override
    public void recordNotification(FilterableNotification notification, long timestamp) {
        record("notification", notification.getMatchId(), notification.getId(), notification.getMessage(),
                notification.getData(), timestamp);
    }

    @Override
    public void recordGeotrigger(Geotrigger geotrigger, long timestamp) {
        record("geotrigger", geotrigger.getMatchId(), geotrigger.getId(), geotrigger.getName(), geotrigger.getData(),
                timestamp);
    }

    private void record(String kind, String matchId, String notificationId, String message, String data, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("match_id", matchId);
        values.put("kind", kind);
        values.put("notification_id", notificationId);
        values.put("message", message);
        values.put("data", data);
        values.put("date_sent", timestamp);
        values.put("date_opened", 0L);
        // replace removes any row with the same match id before inserting, so recording again
        // resets date_sent to the new time and date_opened to 0.
        databaseHelper.getDatabase().replace("sent_history", null, values);
    }

    @Override
    public Optional<SentNotification> getSentNotification(String matchId) {
        // match_id is unique, so at most one row comes back; first returns it or Absent.
        return first(query("kind = 'notification' AND match_id = ?", new String[] { matchId }));
    }

    /**
     * The region id names the notification; the tag is not recorded, so it does not narrow the
     * lookup.
     */
    @Override
    public Optional<SentNotification> getSentNotification(String notificationId, String notificationTag) {
        // Several sends can share one notification id; query returns them sorted by date_sent.
        ArrayList<SentNotification> sent = query("kind = 'notification' AND notification_id = ?", new String[] { notificationId });
        if (sent.isEmpty()) {
            return Absent.instance();
        }
        // Oldest first, so the last one is the latest.
        return new Present<>(sent.get(sent.size() - 1));
    }

    @Override
    public void markOpened(String matchId, long timestamp) {
        markDone("notification", matchId, timestamp);
    }

    @Override
    public void markGeotriggerHandled(String matchId, long timestamp) {
        markDone("geotrigger", matchId, timestamp);
    }

    /**
     * Only a row of the given kind is updated, so markOpened on a geotrigger's match id changes
     * nothing. An unknown match id updates no rows and raises no error.
     */
    private void markDone(String kind, String matchId, long timestamp) {
        ContentValues values = new ContentValues();
        values.put("date_opened", timestamp);
        databaseHelper.getDatabase().update("sent_history", values, "kind = ? AND match_id = ?", new String[] { kind, matchId });
    }

    @Override
    public ArrayList<SentNotification> sentNotifications() {
        // Returns every notification row, oldest sent first; geotrigger rows are left out.
        return query("kind = 'notification'", null);
    }

    @Override
    public ArrayList<SentNotification> sentGeotriggers() {
        return query("kind = 'geotrigger'", null);
    }

    @Override
    public void clearSentNotifications() {
        // Deletes only notification rows; geotrigger rows stay.
        databaseHelper.getDatabase().delete("sent_history", "kind = 'notification'", null);
    }

    @Override
    public void clearSentGeotriggers() {
        databaseHelper.getDatabase().delete("sent_history", "kind = 'geotrigger'", null);
    }

    /**
     * Callers here pass lists of at most one row, keyed by match id.
     */
    private static Optional<SentNotification> first(ArrayList<SentNotification> sent) {
        if (sent.isEmpty()) {
            return Absent.instance();
        }
        return new Present<>(sent.get(0));
    }

    /**
     * The matching rows, oldest first.
     */
    private ArrayList<SentNotification> query(String selection, String[] selectionArgs) {
        ArrayList<SentNotification> sent = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Rows are sorted by date_sent ascending; rows with equal send times come back in
            // whatever order SQLite returns them.
            cursor = databaseHelper.getDatabase().query("sent_history", COLUMNS, selection, selectionArgs, null, null, "date_sent");
            while (cursor.moveToNext()) {
                // getLong(5) reads the 0 stored by record until the row is marked opened or
                // handled.
                sent.add(new SentNotification(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getLong(4), cursor.getLong(5)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return sent;
    }
}
