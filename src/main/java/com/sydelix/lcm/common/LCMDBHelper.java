/*
 * Keeps pending push messages in one SQLite table. insert adds a message, and selectAll returns
 * every stored message with its row id. The caller passes those row ids back to delete once the
 * messages are handed over.
 */
package com.sydelix.lcm.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sydelix.lcm.sdk.push.NotificationBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores push messages that arrived while the app could not deliver them, until
 * LCMSDK.checkPushNotification hands them over.
 */
public class LCMDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "lcm_sdk.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_NOTIFICATION = "notification";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_NOTIFICATION_ID = "notification_id";
    private static final String COLUMN_MESSAGE = "message";
    private static final String COLUMN_EXTRAS = "extras";

    public LCMDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT _id grows with each insert, so ordering by it gives arrival order. It
        // is also the key delete matches.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATION + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_NOTIFICATION_ID + " INTEGER, " + COLUMN_MESSAGE + " TEXT, " + COLUMN_EXTRAS + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * @return the row id
     */
    public long insert(int notificationId, String message, String extras) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NOTIFICATION_ID, notificationId);
        values.put(COLUMN_MESSAGE, message);
        values.put(COLUMN_EXTRAS, extras);
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        return getWritableDatabase().insert(TABLE_NOTIFICATION, null, values);
    }

    /**
     * All stored messages, oldest first.
     */
    public List<NotificationBean> selectAll() {
        List<NotificationBean> list = new ArrayList<NotificationBean>();
        // The query has no selection, so every row is read. Sorting by ascending _id puts the
        // oldest first.
        Cursor cursor = getReadableDatabase().query(TABLE_NOTIFICATION, null, null, null, null, null, COLUMN_ID + " ASC");
        try {
            while (cursor.moveToNext()) {
                // The row's _id comes first, so callers can pass it back to delete.
                // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
                list.add(new NotificationBean(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_NOTIFICATION_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MESSAGE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EXTRAS))));
            }
        } finally {
            // Runs even when building a bean throws, so the cursor is never left open.
            cursor.close();
        }
        return list;
    }

    public void delete(int[] ids) {
        SQLiteDatabase db = getWritableDatabase();
        for (int id : ids) {
            // Each id is deleted separately. An id with no row deletes nothing, and an empty array
            // changes nothing.
            db.delete(TABLE_NOTIFICATION, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
        }
    }
}
