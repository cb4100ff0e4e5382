/*
 * Stores analytics events in a separate SQLite database file for each account, under the app's
 * databases directory. Each public method opens the database through openAnalyticsDB(), which also
 * creates the event table if needed, runs one statement and closes the database again, so no
 * connection is held between calls. When no account is set, the open returns null and every method
 * does nothing; loadEvents() then returns an empty list. The seven columns are read and written in
 * one fixed order that matches the Event builder and getters.
 */
package com.ellavo.cosylin.Helper;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ellavo.cosylin.App.CosyLinApp;
import com.ellavo.cosylin.Net.Analytics;

import java.io.File;
import java.util.ArrayList;

public class SqlHelper {
    private static final String SQL_EVENT_TABLE = "event";

    private static final String SQL_READ_EVENTS = "SELECT * FROM " + SQL_EVENT_TABLE;

    /**
     * INSERT OR REPLACE is keyed on the id primary key, so saving an event whose id is already
     * stored overwrites that row instead of failing.
     */
    private static final String SQL_WRITE_EVENT = "INSERT OR REPLACE INTO " + SQL_EVENT_TABLE + " VALUES (?, ?, ?, ?, ?, ?, ?)";

    private static final String SQL_CREATE_EVENT_TABLE = "CREATE TABLE IF NOT EXISTS " + SQL_EVENT_TABLE +
            " (id TEXT PRIMARY KEY, account TEXT, eventName TEXT, result TEXT, reason TEXT, timeStamp TEXT, startTime TEXT)";

    private static final String SQL_DB_FILE_NAME_101 = "Analytics_101.db";

    /**
     * The file name is the account followed by Analytics_101.db, giving each account its own
     * database. Returns null when CosyLinApp.getAccount() is null, and callers must close any
     * non-null result.
     */
    private static SQLiteDatabase openAnalyticsDB() {
        SQLiteDatabase db = null;
        String path = "/data/data/" + "com.ellavo.cosylin" + "/databases/";
        File dbPath = new File(path);
        if (!dbPath.exists()) {
            dbPath.mkdirs();
        }

        String loginAccount = CosyLinApp.getAccount();
        if (loginAccount != null) {
            File dbFile = new File(dbPath, loginAccount + SQL_DB_FILE_NAME_101);
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            // IF NOT EXISTS lets this statement run on every open without touching an existing
            // table.
            db.execSQL(String.format(SQL_CREATE_EVENT_TABLE, SQL_EVENT_TABLE));
        }

        return db;
    }

    public static void deleteEvent(String eventID) {
        SQLiteDatabase db = openAnalyticsDB();
        if (db != null) {
            try {
                // The id is passed as a bound argument. Deleting an id that is not stored changes
                // nothing, and any error is printed rather than thrown.
                db.execSQL(String.format("DELETE FROM %s WHERE id=?", SQL_EVENT_TABLE), new Object[]{eventID});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
    }

    public static ArrayList<Analytics.Event> loadEvents() {
        SQLiteDatabase db = openAnalyticsDB();
        ArrayList<Analytics.Event> events = new ArrayList<>();
        if (db != null) {
            try {
                // The index reads below depend on the table's column order: 0 id, 1 account, 2
                // eventName, 3 result, 4 reason, 5 timeStamp, 6 startTime.
                Cursor c = db.rawQuery(SQL_READ_EVENTS, null);
                if (c == null) {
                    // Returning here still closes the database, because the finally block runs.
                    return events;
                }
                if (c.moveToFirst()) {
                    do {
                        String eventId = c.getString(0);
                        String account = c.getString(1);
                        String eventName = c.getString(2);
                        String result = c.getString(3);
                        String reason = c.getString(4);
                        String timeStamp = c.getString(5);
                        String startTime = c.getString(6);
                        Analytics.Event event = Analytics.Event.builder()
                                .setId(eventId)
                                .setAccount(account)
                                .setEventName(eventName)
                                .setResult(result)
                                .setReason(reason)
                                .setTimeStamp(timeStamp)
                                .setStartTime(startTime);
                        events.add(event);
                    } while (c.moveToNext());
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }
        }
        return events;
    }

    public static void saveEvent(Analytics.Event event) {
        SQLiteDatabase db = openAnalyticsDB();
        if (db != null) {
            try {
                // Unlike the other methods there is no catch here, so a SQL error reaches the
                // caller after the finally block has closed the database.
                db.execSQL(SQL_WRITE_EVENT, new Object[]{
                        event.getId(),
                        event.getAccount(),
                        event.getEventName(),
                        event.getResult(),
                        event.getReason(),
                        event.getTimeStamp(),
                        event.getStartTime()});
            } finally {
                db.close();
            }
        }
    }
}
