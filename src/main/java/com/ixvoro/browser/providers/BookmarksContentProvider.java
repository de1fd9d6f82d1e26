/*
 * Exposes one SQLite database of bookmarks, finished downloads, unfinished downloads and
 * statistics through a content provider. A static URI matcher turns each incoming URI into a
 * numeric code, and every public method switches on that code to pick a table, rejecting URIs it
 * does not handle. onCreate must run first: it opens the single database handle that the other
 * methods share, and the nested helper creates or upgrades the schema during that open. Successful
 * writes notify the content resolver, so cursors returned by query, which watch their request URI,
 * can refresh.
 */
package com.ixvoro.browser.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class BookmarksContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.ixvoro.browser.providers.bookmarkscontentprovider";
    public static final String BOOKMARKS_TABLE = "bookmarks";
    public static final String DOWNLOAD_TABLE = "download";
    public static final String UNFINISH_DOWNLOAD_TABLE = "unfinishdownload";
    public static final String STATISTICS_TABLE="statistics";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/bookmarks";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/bookmarks";
    
    private static final String DATABASE_NAME = "browser.db";
    /**
     * Compared with the version stored in the file on open; raising it makes the helper run
     * onUpgrade with the old number.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Match codes: each even code is the /# by-ID form of the table coded just before it.
     */
    private static final int BOOKMARKS = 1;
    private static final int BOOKMARKS_BY_ID = 2;
    private static final int DOWNLOAD=3;
    private static final int DOWNLOAD_BY_ID = 4;
    private static final int UNFINISHDOWNLOAD = 5;
    private static final int UNFINISHDOWNLOAD_BY_ID = 6;
    private static final int STATISTICS = 7;
    private static final int STATISTICS_BY_ID = 8;
    
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static final String BOOKMARKS_TABLE_CREATE =
                "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, visits INTEGER, date LONG, created LONG, bookmark INTEGER, favicon BLOB DEFAULT NULL); ";

    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    private Context mContext;

    static {
        // Each table gets a collection path and a by-ID path whose # matches only numeric
        // segments, e.g. bookmarks/42 becomes BOOKMARKS_BY_ID.
        sUriMatcher.addURI(AUTHORITY, BOOKMARKS_TABLE, BOOKMARKS);
        sUriMatcher.addURI(AUTHORITY, BOOKMARKS_TABLE + "/#", BOOKMARKS_BY_ID);
        sUriMatcher.addURI(AUTHORITY, DOWNLOAD_TABLE, DOWNLOAD);
        sUriMatcher.addURI(AUTHORITY, DOWNLOAD_TABLE + "/#", DOWNLOAD_BY_ID);
        sUriMatcher.addURI(AUTHORITY, UNFINISH_DOWNLOAD_TABLE, UNFINISHDOWNLOAD);
        sUriMatcher.addURI(AUTHORITY, UNFINISH_DOWNLOAD_TABLE + "/#", UNFINISHDOWNLOAD_BY_ID);
        sUriMatcher.addURI(AUTHORITY, STATISTICS_TABLE, STATISTICS);
        sUriMatcher.addURI(AUTHORITY, STATISTICS_TABLE + "/#", STATISTICS_BY_ID);
    }
    
    public boolean onCreate() {
        mContext = getContext();
        mDbHelper = new DatabaseHelper(mContext);
        // Opened once and kept for the provider's life; every query, insert, update and delete
        // goes through this handle.
        mDb = mDbHelper.getReadableDatabase();

        return true;
    }

    /**
     * Works only on whole-table URIs; a by-ID URI falls to default and throws. The where clause
     * limits the rows, and a null clause removes every row of the table.
     */
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
       
	   int count = 0;
        
        switch (sUriMatcher.match(uri)) {
	    	case BOOKMARKS:
	            count = mDb.delete(BOOKMARKS_TABLE, whereClause, whereArgs);
	       	    break;
	    	case DOWNLOAD:
	            count = mDb.delete(DOWNLOAD_TABLE,whereClause,whereArgs);
	            break;
	    	case UNFINISHDOWNLOAD:
	    		count = mDb.delete(UNFINISH_DOWNLOAD_TABLE,whereClause,whereArgs);
	    		break;
	    	case STATISTICS:
	    		count = mDb.delete(STATISTICS_TABLE, whereClause, whereArgs);
	    		break;
	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers hear about a delete only when at least one row went away.
        if (count > 0) {
            mContext.getContentResolver().notifyChange(uri, null);
        }
        
        return count;
    }

    /**
     * Resolves only the two bookmark URI forms, returning the weave list and item types rather
     * than the CONTENT_TYPE constants; any other URI, including matched download ones, throws.
     */
    public String getType(Uri uri) {
        String type = null;
        switch (sUriMatcher.match(uri)) {
            case BOOKMARKS:
                type = "vnd.android.cursor.dir/weave";
                break;
            case BOOKMARKS_BY_ID:
                type = "vnd.android.cursor.item/weave";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }

    /**
     * Returns and notifies the new row's URI: a download insert that gets rowId 7 returns the
     * request URI with /7 appended. Bookmark and statistics rows are instead addressed under
     * WeaveColumns.CONTENT_URI and StatisticsWrapper.CONTENT_URI.
     */
    public Uri insert(Uri uri, ContentValues initialValues) {
        long rowId;
        Uri notifyUri=null;

        
        switch (sUriMatcher.match(uri)) {
            case BOOKMARKS:
                rowId = mDb.insert(BOOKMARKS_TABLE, null, initialValues);
                // SQLiteDatabase.insert returns -1 on failure, so a failed bookmark, download or
                // statistics insert breaks out and the method returns null.
                if (rowId > 0) {
                    notifyUri = ContentUris.withAppendedId(WeaveColumns.CONTENT_URI, rowId);
                    mContext.getContentResolver().notifyChange(notifyUri, null);
                    return notifyUri;
                }
                
                break;
            case DOWNLOAD:
                rowId=mDb.insert(DOWNLOAD_TABLE,null, initialValues);
                if(rowId > 0){
                	notifyUri=ContentUris.withAppendedId(uri, rowId);
                    mContext.getContentResolver().notifyChange(notifyUri, null);
                    return notifyUri;
                }
                break;
            case UNFINISHDOWNLOAD:
                rowId= mDb.insert(UNFINISH_DOWNLOAD_TABLE, null, initialValues);
                if (rowId > 0) {
                    notifyUri = ContentUris.withAppendedId(uri, rowId);
                    mContext.getContentResolver().notifyChange(notifyUri, null);
                    return notifyUri;
                } else {
                    // Unlike the other tables, a failed unfinished-download insert throws instead
                    // of returning null.
                    throw new SQLException("Failed to insert row into " + uri);
                }

            case STATISTICS:
                rowId = mDb.insert(STATISTICS_TABLE, null, initialValues);
                if(rowId > 0){
                	notifyUri = ContentUris.withAppendedId(StatisticsWrapper.CONTENT_URI, rowId);
                	mContext.getContentResolver().notifyChange(notifyUri, null);
                	return notifyUri;
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return null;
    }

    /**
     * Builds the query on the table chosen by the URI; only bookmarks accept a by-ID URI, and the
     * other by-ID forms throw.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        switch (sUriMatcher.match(uri)) {
	        case BOOKMARKS:
	            qb.setTables(BOOKMARKS_TABLE);
	            break;
	        case BOOKMARKS_BY_ID:
	            qb.setTables(BOOKMARKS_TABLE);
	            // For a URI ending in bookmarks/42 the path segments are [bookmarks, 42], so this
	            // restricts to _id = 42; the matcher's # ensures the segment is numeric, and the
	            // caller's selection is ANDed with it.
	            qb.appendWhere("_id = " + uri.getPathSegments().get(1));
	            break;
        	case DOWNLOAD:
        		qb.setTables(DOWNLOAD_TABLE);
	            break;
	        case UNFINISHDOWNLOAD:
	        	qb.setTables(UNFINISH_DOWNLOAD_TABLE);
	            break;
            case STATISTICS:
            	qb.setTables(STATISTICS_TABLE);
            	break;
	        default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
	    }

        Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the request URI, so a notifyChange on it, as sent by delete and
        // update, tells the cursor's observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
    
        return c;
    }

    /**
     * Like delete, accepts only whole-table URIs. Every exception, including the unknown-URI one
     * and SQL errors, is caught and printed, so the caller gets 0 unless the failure came during
     * notification.
     */
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        int count = 0;
        try {
	        switch (sUriMatcher.match(uri)) {
		        case BOOKMARKS:
		            count = mDb.update(BOOKMARKS_TABLE, values, whereClause, whereArgs);
		            break;
	        	case DOWNLOAD:
	        		count = mDb.update(DOWNLOAD_TABLE, values, whereClause, whereArgs);
		            break;
		        case UNFINISHDOWNLOAD:
		        	count = mDb.update(UNFINISH_DOWNLOAD_TABLE, values, whereClause, whereArgs);
	                break;
                case STATISTICS:
                	count = mDb.update(STATISTICS_TABLE, values, whereClause, whereArgs);
                	break;
		        default:
		            throw new IllegalArgumentException("Unknown URI " + uri);
	        }
	
	        if (count > 0) {
	            mContext.getContentResolver().notifyChange(uri, null);
	        }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when no database file exists and builds all four tables at the current schema,
         * so a new column belongs both here and in onUpgrade.
         */
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(BOOKMARKS_TABLE_CREATE);
        	
        	String downlaod_Finish_sql="create table download (_id INTEGER PRIMARY KEY AUTOINCREMENT,url TEXT,size TEXT, pck TEXT, type INTEGER, name TEXT);";		
			String downlaod_now_sql="create table unfinishdownload (_id INTEGER PRIMARY KEY AUTOINCREMENT,url TEXT,filename TEXT,size TEXT,progress INTEGER,download NUMBER,staus TEXT, pck TEXT, type INTEGER);";
			db.execSQL(downlaod_Finish_sql);
			db.execSQL(downlaod_now_sql);   
            
			// IF NOT EXISTS makes this statement do nothing when the statistics table is already
			// there.
			db.execSQL("CREATE TABLE IF NOT EXISTS "+STATISTICS_TABLE+"(_id INTEGER PRIMARY KEY autoincrement, action INTEGER default 0, time TEXT, data TEXT)");
        }
        
        /**
         * The branches form an else-if chain, so exactly one runs: from version 2 the middle
         * branch adds type to both download tables and name to download, and from version 3 only
         * name is added.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	if (oldVersion < 2) {
				db.execSQL("ALTER TABLE download ADD COLUMN pck TEXT");
				db.execSQL("ALTER TABLE unfinishdownload ADD COLUMN pck TEXT");
				db.execSQL("ALTER TABLE download ADD COLUMN type INTEGER");
				db.execSQL("ALTER TABLE unfinishdownload ADD COLUMN type INTEGER");
				db.execSQL("ALTER TABLE download ADD COLUMN name TEXT");
			} else if (oldVersion < 3) {
				db.execSQL("ALTER TABLE download ADD COLUMN type INTEGER");
				db.execSQL("ALTER TABLE unfinishdownload ADD COLUMN type INTEGER");
				db.execSQL("ALTER TABLE download ADD COLUMN name TEXT");
			} else if (oldVersion < 4) {
				db.execSQL("ALTER TABLE download ADD COLUMN name TEXT");
			}
        }
    }
}
