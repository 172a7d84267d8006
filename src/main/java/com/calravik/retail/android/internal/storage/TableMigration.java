/*
 * Builds the store's one table from the given name and column list: onCreate drops any existing
 * copy and creates it empty, and onUpgrade reuses onCreate only when the previous version is below
 * 13.
 */
package com.calravik.retail.android.internal.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * The migration of a store whose one table was added in version 13: created anew in a new
 * database and in one upgraded from an older version.
 */
final class TableMigration implements DatabaseMigration {
    private final String table;
    private final String columns;

    /**
     * @param columns the column definitions, as CREATE TABLE lists them
     */
    TableMigration(String table, String columns) {
        this.table = table;
        this.columns = columns;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first lets onCreate also serve an upgrade where the table may already exist;
        // any rows it held are lost.
        db.execSQL("DROP TABLE IF EXISTS " + table + ";");
        db.execSQL("CREATE TABLE " + table + " ( " + columns + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int previousVersion) {
        // Example: upgrading from 12 recreates the table empty, while upgrading from 13 or later
        // leaves the table and its rows untouched.
        if (previousVersion < 13) {
            onCreate(db);
        }
    }
}
