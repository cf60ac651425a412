/*
 * Creates and opens the SQLite file that queues analytics rows in event_logs, one row per event
 * with its status, parameters and creation time. SQLiteOpenHelper calls onCreate once, when the
 * file is first made, and calls onUpgrade when DB_VERSION rises above the stored version.
 */
package com.talvetro.analysis;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the one table event_logs that SkyNetInternal writes its rows to until they are uploaded.
 */
class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "skynet.db";
    private static final int DB_VERSION = 1;

    private Context mAppContext;

    DBHelper(Context context) {

        super(context, DB_NAME, null, DB_VERSION);
        mAppContext = context;

    }

    Context getAppContext() {
        return mAppContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // AUTOINCREMENT keeps _id values from being reused after rows are deleted.
        db.execSQL("CREATE TABLE event_logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, _event TEXT, "
                + "_status INTEGER, _params TEXT, _created INTEGER)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }

}
