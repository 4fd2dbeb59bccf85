/*
 * Stores heart-rate Items in one SQLite table, with datetime in milliseconds. Queries filter by
 * user_id and read rows back through getRecord. getNewest and getOldest share getOne, and
 * getByDate turns a calendar day into the same half-open range that getByStartAndEnd queries.
 */
package com.brirovan.newcuvt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Reads and writes the recorded heart rates (Item) in MyDBHelper's data table. Ranges are
 * [start, end) in ms and always ordered by time.
 */
public class DataDAO {
    private static final String TABLE_NAME = "data";

    /**
     * Taken from MyDBHelper once in the constructor and used by every method; this class never
     * closes it.
     */
    private SQLiteDatabase db;

    public DataDAO(Context context) {
        db = MyDBHelper.getDatabase(context);
    }

    public void insert(Item item) {
        ContentValues cv = new ContentValues();
        cv.put("heartbeat", item.getHeartbeat());
        cv.put("datetime", item.getDatetime());
        cv.put("user_id", item.getUserId());
        // The row id comes from the database; a failed insert returns -1, which is ignored.
        db.insert(TABLE_NAME, null, cv);
    }

    public int getCount() {
        // Counts the rows of all users, not just one.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
        int result = 0;
        if (cursor.moveToNext()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * The rows of one local day; month is 0-based as in Calendar.
     */
    public List<Item> getByDate(int year, int month, int day, int userId) {
        // Uses the default time zone's local midnight. Adding one DATE keeps local midnight, so a
        // daylight-saving day spans 23 or 25 hours, and month 11 day 31 rolls the end over to
        // month 0 day 1 of the next year.
        Calendar start = new GregorianCalendar(year, month, day);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 1);
        return getByStartAndEnd(start.getTimeInMillis(), end.getTimeInMillis(), userId);
    }

    public Item getNewest(int userId) {
        return getOne(userId, "datetime DESC");
    }

    /**
     * Null when the user has no rows.
     */
    public Item getOldest(int userId) {
        return getOne(userId, "datetime ASC");
    }

    public List<Item> getByStartAndEnd(long start, long end, int userId) {
        List<Item> result = new ArrayList<Item>();
        // The range is half-open: a row exactly at end belongs to the next range, so back-to-back
        // days never return the same row twice.
        Cursor cursor = db.query(TABLE_NAME, null, "user_id = ? AND datetime >= ? AND datetime < ?",
                new String[]{String.valueOf(userId), String.valueOf(start), String.valueOf(end)},
                null, null, "datetime ASC");
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }

    private Item getOne(int userId, String orderBy) {
        Item item = null;
        Cursor cursor = db.query(TABLE_NAME, null, "user_id = ?", new String[]{String.valueOf(userId)},
                null, null, orderBy, "1");
        if (cursor.moveToNext()) {
            item = getRecord(cursor);
        }
        cursor.close();
        return item;
    }

    private Item getRecord(Cursor cursor) {
        // Columns are found by name, so the table's column order does not matter.
        return new Item(cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getInt(cursor.getColumnIndex("heartbeat")),
                cursor.getLong(cursor.getColumnIndex("datetime")),
                cursor.getInt(cursor.getColumnIndex("user_id")));
    }
}
