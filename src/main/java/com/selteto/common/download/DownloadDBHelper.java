/*
 * Keeps one row per download URL in a SQLite table, holding its file path, status, byte counts,
 * etag and download id. The first get() call creates one instance that every later caller shares,
 * and each public method is synchronized on it, so calls made through this helper never
 * interleave. insertOrUpdate writes a whole row, while the update methods change a few columns of
 * a row that already exists. Every write stamps last_modified with the current time, and
 * deleteOldRecords purges rows by that stamp. Reads turn cursor rows into TaskInfo objects.
 */
package com.selteto.common.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selteto.common.Common;

import java.util.ArrayList;
import java.util.List;

public class DownloadDBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "bamboo_download.db";
    /**
     * Raising this value makes existing databases run onUpgrade, while fresh installs get the
     * current schema from onCreate.
     */
    private static final int DB_VERSION = 3;
    private static final String TABLE_NAME = "download_task";

    public static final String COL_URL = "url";
    public static final String COL_PATH = "path";
    public static final String COL_STATUS = "status";
    public static final String COL_DOWNLOADED = "downloaded";
    public static final String COL_TOTAL = "total";
    public static final String COL_ETAG = "etag";
    public static final String COL_LAST_MODIFIED = "last_modified";
    public static final String COL_DOWNLOAD_ID = "download_id";

    private static DownloadDBHelper instance;

    /**
     * The first call builds the helper from the context returned by Common, and later calls return
     * that same object.
     */
    public static synchronized DownloadDBHelper get() {
        if (instance == null) {
            instance = new DownloadDBHelper(Common.get().getContext());
        }
        return instance;
    }

    private DownloadDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because url is the primary key, the replace in insertOrUpdate swaps out the row for a
        // URL rather than adding a second one. The literal "last_modified" matches
        // COL_LAST_MODIFIED.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                COL_URL + " TEXT PRIMARY KEY, " +
                COL_PATH + " TEXT, " +
                COL_STATUS + " INTEGER, " +
                COL_DOWNLOADED + " INTEGER, " +
                COL_TOTAL + " INTEGER, " +
                COL_ETAG + " TEXT, " +
                "last_modified INTEGER, " +
                COL_DOWNLOAD_ID + " INTEGER DEFAULT 0" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are independent, so a version 1 database gets both columns in one upgrade. A
        // failing ALTER, such as one for a column that already exists, is swallowed so the upgrade
        // still completes.
        if (oldVersion < 2) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN last_modified INTEGER DEFAULT 0");
            } catch (Exception ignored) {
            }
        }
        if (oldVersion < 3) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_DOWNLOAD_ID + " INTEGER DEFAULT 0");
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Holds one mapped row. It has no field for last_modified, so the age stamp is only visible
     * inside SQL.
     */
    public static class TaskInfo {
        public String url;
        public String path;
        public int status;
        public long downloaded;
        public long total;
        public String etag;
        public long downloadId;
    }

    /**
     * SQLite REPLACE deletes the conflicting row and inserts a new one. When etag is null, the
     * column is left out and the new row stores NULL, so any earlier etag for this URL is lost.
     */
    public synchronized void insertOrUpdate(String url, String path, int status, long downloaded, long total, String etag, long downloadId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_URL, url);
        values.put(COL_PATH, path);
        values.put(COL_STATUS, status);
        values.put(COL_DOWNLOADED, downloaded);
        values.put(COL_TOTAL, total);
        if (etag != null) {
            values.put(COL_ETAG, etag);
        }
        values.put("last_modified", System.currentTimeMillis());
        values.put(COL_DOWNLOAD_ID, downloadId);
        db.replace(TABLE_NAME, null, values);
    }

    /**
     * Updates only an existing row. An unknown url matches nothing, and no row is created.
     */
    public synchronized void updateDownloadId(String url, long downloadId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_DOWNLOAD_ID, downloadId);
        values.put("last_modified", System.currentTimeMillis());
        db.update(TABLE_NAME, values, COL_URL + "=?", new String[]{url});
    }

    public synchronized void updateStatus(String url, int status) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_STATUS, status);
        values.put("last_modified", System.currentTimeMillis());
        db.update(TABLE_NAME, values, COL_URL + "=?", new String[]{url});
    }

    public synchronized void updateProgress(String url, long downloaded, long total) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COL_DOWNLOADED, downloaded);
        values.put(COL_TOTAL, total);
        values.put("last_modified", System.currentTimeMillis());
        db.update(TABLE_NAME, values, COL_URL + "=?", new String[]{url});
    }

    /**
     * With maxAgeMillis 86,400,000 and a current time of 1,000,000,000,000, the cutoff is
     * 999,913,600,000. Rows last written before that moment are deleted.
     */
    public synchronized void deleteOldRecords(long maxAgeMillis) {
        SQLiteDatabase db = getWritableDatabase();
        long cutoffTime = System.currentTimeMillis() - maxAgeMillis;
        db.delete(TABLE_NAME, "last_modified < ?", new String[]{String.valueOf(cutoffTime)});
    }

    public synchronized void delete(String url) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, COL_URL + "=?", new String[]{url});
    }

    /**
     * Returns null when no row has this url. The cursor is closed on both branches.
     */
    public synchronized TaskInfo getTask(String url) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, COL_URL + "=?", new String[]{url}, null, null, null);
        TaskInfo info = null;
        if (cursor != null && cursor.moveToFirst()) {
            info = cursorToTask(cursor);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return info;
    }

    public synchronized List<TaskInfo> getAllTasks() {
        List<TaskInfo> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // An empty table yields an empty list, never null. No ORDER BY is given, so the order of
        // rows is not defined here.
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                list.add(cursorToTask(cursor));
            }
            cursor.close();
        }
        return list;
    }

    /**
     * These helpers return the default only when the column is absent from the cursor, not when
     * its value is NULL.
     */
    private static String cursorGetString(Cursor c, String col, String def) {
        int idx = c.getColumnIndex(col);
        return idx >= 0 ? c.getString(idx) : def;
    }

    private static int cursorGetInt(Cursor c, String col, int def) {
        int idx = c.getColumnIndex(col);
        return idx >= 0 ? c.getInt(idx) : def;
    }

    private static long cursorGetLong(Cursor c, String col, long def) {
        int idx = c.getColumnIndex(col);
        return idx >= 0 ? c.getLong(idx) : def;
    }

    private TaskInfo cursorToTask(Cursor cursor) {
        TaskInfo info = new TaskInfo();
        info.url = cursorGetString(cursor, COL_URL, null);
        info.path = cursorGetString(cursor, COL_PATH, null);
        info.status = cursorGetInt(cursor, COL_STATUS, 0);
        info.downloaded = cursorGetLong(cursor, COL_DOWNLOADED, 0);
        info.total = cursorGetLong(cursor, COL_TOTAL, 0);
        info.etag = cursorGetString(cursor, COL_ETAG, null);
        info.downloadId = cursorGetLong(cursor, COL_DOWNLOAD_ID, 0);
        return info;
    }

    /**
     * download_id is not unique, and rows written with id 0 share the default. Several rows can
     * match, and only the first row returned is mapped.
     */
    public synchronized TaskInfo getTaskByDownloadId(long downloadId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, COL_DOWNLOAD_ID + "=?", new String[]{String.valueOf(downloadId)}, null, null, null);
        TaskInfo info = null;
        if (cursor != null && cursor.moveToFirst()) {
            info = cursorToTask(cursor);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return info;
    }
}
