/*
 * Opens or creates the app's database file czbus.db at schema version 1. onCreate and onUpgrade
 * are empty, so no tables are made here and raising the version changes nothing.
 */
package com.welbenor.bus.czbus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CustomSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "czbus.db";
    private static final int DB_VERSION = 1;

    public CustomSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
