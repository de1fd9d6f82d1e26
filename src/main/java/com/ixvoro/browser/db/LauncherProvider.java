/*
 * Content provider over launcher.db for the widget side, with the tables download and statistics.
 * Each call maps its URI to a table name through getTable. Changes that touch rows notify
 * observers of the URI, and query cursors watch that URI so they learn of later changes. The
 * static helpers send the same calls through a Context's ContentResolver, so any process can use
 * them.
 */
package com.ixvoro.browser.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Widget-side provider: the "download" table holds the DownloadTask rows and "statistics" the
 * widget logs (widget.log.StatisticsUtil). The static helpers wrap the ContentResolver calls.
 */
public class LauncherProvider extends ContentProvider {

    public static final String AUTHORITY = "com.broswer.best.widget";
    public static final String DOWNLOAD_TABLE = "download";
    public static final String STATISTICS_TABLE = "statistics";
    private static final String DATABASE_NAME = "launcher.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * Maps "download" to code 1 and "statistics" to code 2; every other path gives NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(AUTHORITY, DOWNLOAD_TABLE, 1);
        sUriMatcher.addURI(AUTHORITY, STATISTICS_TABLE, 2);
    }

    private SQLiteOpenHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database file is opened and its tables created on the
        // first query or write.
        mDbHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT, sId TEXT, type INTEGER, tn TEXT, tv TEXT, tvc INTEGER, ts INTEGER, du TEXT, dt INTEGER, iu TEXT, state INTEGER, pkg TEXT, c32 TEXT, mimeType INTEGER, mz INTEGER, fromId INTEGER)");
                db.execSQL("CREATE TABLE statistics (_id INTEGER PRIMARY KEY AUTOINCREMENT, action INTEGER default 0, time TEXT, data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * An unknown URI throws, so every operation below fails fast instead of touching a wrong
     * table.
     */
    private String getTable(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case 1:
                return DOWNLOAD_TABLE;
            case 2:
                return STATISTICS_TABLE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping is passed. The notification URI lets cursors holders learn of later inserts,
        // updates and deletes on the same URI.
        Cursor cursor = mDbHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Always a directory type ("vnd.android.cursor.dir/download" or ".../statistics"); no
        // single-row type exists.
        return "vnd.android.cursor.dir/" + getTable(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowId = mDbHelper.getWritableDatabase().insert(getTable(uri), null, values);
        // SQLite insert returns -1 on failure, so null is returned and nobody is notified.
        if (rowId <= 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // E.g. row 7 of download gives the table URI with "/7" appended.
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        // Observers are notified only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDbHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * Static overloads taking a Context. Unlike the overrides above, they go through the
     * ContentResolver and so through this provider's authority.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public static int update(Context context, Uri uri, ContentValues values, String where, String[] selectionArgs) {
        return context.getContentResolver().update(uri, values, where, selectionArgs);
    }

    public static int delete(Context context, Uri uri, String where, String[] selectionArgs) {
        return context.getContentResolver().delete(uri, where, selectionArgs);
    }

    public static int count(Context context, Uri uri, String where, String[] selectionArgs) {
        // Uses "count(*)" as the projection, so the cursor has one row whose first column is the
        // number of matching rows, e.g. 3.
        Cursor cursor = query(context, uri, new String[] { "count(*)" }, where, selectionArgs, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            // Runs even when moveToFirst or getInt throws.
            closeCursor(cursor);
        }
    }

    public static void closeCursor(Cursor cursor) {
        // Null and already-closed cursors are both ignored, so calling this twice is harmless.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
