/*
 * Gives the app one shared writable SQLite database with a data table of heartbeat readings, each
 * with a datetime and a user id. getDatabase opens it through this helper and caches it
 * statically. The table is created on first open and checked again on every getDatabase call. A
 * version change drops the table and recreates it empty.
 */
package com.brirovan.newcuvt;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MyDBHelper extends SQLiteOpenHelper{

    public static final String DATABASE_NAME = "mydata.db";
    public static final int VERSION = 2; // LATEST VERSION
    private static SQLiteDatabase database;

    private static final String TAG = MyDBHelper.class.getSimpleName();

    public MyDBHelper(Context context, String name,
                      SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public static SQLiteDatabase getDatabase(Context context) {
        // Opens again when there is no cached handle or the cached one was closed.
        if (database == null || !database.isOpen()) {
            database = new MyDBHelper(context, DATABASE_NAME,
                    null, VERSION).getWritableDatabase();
        }

        Log.d("Create", "Create DB");
        database.execSQL("CREATE TABLE IF NOT EXISTS data" +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "heartbeat INTEGER NOT NULL, datetime INTEGER NOT NULL, user_id INTEGER NOT NULL)");


        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("Create", "Create DB");
        db.execSQL("CREATE TABLE IF NOT EXISTS data" +
                " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "heartbeat INTEGER NOT NULL, datetime INTEGER NOT NULL, user_id INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "Database Version: OLD: " + oldVersion + " = NEW: " + newVersion);
        // Stored rows are discarded on a version change, not migrated.
        if (oldVersion != newVersion){
            db.execSQL("DROP TABLE IF EXISTS data");
            onCreate(db);
        }
    }

}
