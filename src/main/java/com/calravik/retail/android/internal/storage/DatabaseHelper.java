/*
 * Lets many stores share one database while each keeps its own schema steps. Stores add migrations
 * first; getDatabase then opens the file, and SQLiteOpenHelper calls onCreate or onUpgrade. Those
 * hand the database to every migration in turn, and while they run, migrating redirects nested
 * getDatabase calls to the same database.
 */
package com.calravik.retail.android.internal.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calravik.retail.android.internal.lifecycle.AppLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's one SQLite database, shared by every store. Each store registers its migration in its
 * constructor; the database is opened on the first getDatabase call, so every store must be
 * constructed before then. The migrations run in registration order.
 *
 * Version 12 holds the settings and properties tables; version 13 adds the tables of the other
 * stores.
 */
public final class DatabaseHelper extends SQLiteOpenHelper implements AppLifecycle {
    /**
     * Raising it makes the next open call onUpgrade, which passes the old version to each
     * registered migration.
     */
    public static final int VERSION = 13;
    private static final String NAME = "plot.db";

    private final List<DatabaseMigration> migrations = new ArrayList<>();

    /**
     * The database being created or upgraded, while the migrations run. A migration may read and
     * write settings through the stores (SqlSettingsStore imports preferences during an upgrade
     * from below 5), and getWritableDatabase cannot be called again from inside onCreate or
     * onUpgrade.
     */
    private SQLiteDatabase migrating;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * A migration added after the database is opened runs only at a later create or upgrade, since
     * only those loop over the list.
     */
    public synchronized void registerMigration(DatabaseMigration migration) {
        migrations.add(migration);
    }

    /**
     * Shares its lock with onCreate and onUpgrade; a migration's nested call comes on the same
     * thread and re-enters that lock, so it sees migrating.
     */
    public synchronized SQLiteDatabase getDatabase() {
        if (migrating != null) {
            return migrating;
        }
        return getWritableDatabase();
    }

    /**
     * Called for every geofence and location intent before it is handled, and after a match run
     * obtained a fix: opens the database and runs any pending migration, so the stores find it
     * ready.
     */
    @Override
    public void markActive() {
        // Any pending create or upgrade runs here, on the caller's thread.
        getDatabase();
    }

    @Override
    public synchronized void onCreate(SQLiteDatabase db) {
        migrating = db;
        try {
            for (DatabaseMigration migration : migrations) {
                migration.onCreate(db);
            }
        } finally {
            // Cleared in finally, so that after a failed migration later callers never receive the
            // database of an aborted open.
            migrating = null;
        }
    }

    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        migrating = db;
        try {
            for (DatabaseMigration migration : migrations) {
                // newVersion is not passed on; each migration gets only oldVersion.
                migration.onUpgrade(db, oldVersion);
            }
        } finally {
            migrating = null;
        }
    }
}
