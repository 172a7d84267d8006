package com.calravik.retail.android.internal.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * One store's schema steps, registered with DatabaseHelper before the database is first opened.
 */
public interface DatabaseMigration {
    /**
     * Creates the store's tables in a new database.
     */
    void onCreate(SQLiteDatabase db);

    /**
     * Brings the store's tables from previousVersion up to DatabaseHelper.VERSION.
     */
    void onUpgrade(SQLiteDatabase db, int previousVersion);
}
