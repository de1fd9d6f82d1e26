/*
 * Holds one screen ad record and moves it between JSON, an Android Parcel and a SQLite table.
 * parse fills an instance from a JSON string. addItem stores it, either updating the row with the
 * same ad id or clearing the table and inserting. getItems reads back the earliest-starting ad
 * that is live now and whose show count is not 0, and setShowTimes changes that count by row id.
 * Each static database method opens its own writable database through GridViewListDBHelper and
 * closes it before returning. restore depends on the column order of CONTENT_PROJECTION, and the
 * Parcel constructor must read fields in the same order that writeToParcel writes them.
 */
package com.ixvoro.browser.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.db.GridViewListDBHelper;

import org.json.JSONObject;

public class ScreenAdInfo implements Parcelable, ScreenAdInfoColumn {

    /**
     * Name of the table that every static method here reads and writes.
     */
    private static String TABLE = GridViewListDBHelper.DATABASE_TABLE_SCREENAD_INFO;
    public String adTitle;
    public String adImageUrl;
    public String adUrl;
    public int adShowTimes;
    public long adStartTime = 0;
    public long adEndTime = 0;
    public long adID = 0;
    public long adAppID  = 0;
    public long adCID  = 0;
    /**
     * Row id from the _id column, filled only by restore and convertScreenAd. It is not carried
     * through a Parcel, so it is 0 after unparcelling.
     */
    public long mId = 0;
    public int type;
    public String apkUrl;
    public String packageName;
    /**
     * The column order here fixes the cursor indexes that restore reads: index 0 is the row id, 1
     * the show count, and so on up to 12, the package name.
     */
    public static final String[] CONTENT_PROJECTION = {RECORD_ID,
        COLUMN_AD_SHOWTIMES,
        COLUMN_AD_TITLE,
        COLUMN_AD_IMAGEURL,
        COLUMN_AD_URL,
        COLUMN_AD_START_TIME,
        COLUMN_AD_END_TIME,
        COLUMN_AD_ID,
        COLUMN_AD_APPID,
        COLUMN_AD_CID,
        COLUMN_TYPE,
        COLUMN_APKURL,
        COLUMN_PACKAGENAME};

    public static final Parcelable.Creator<ScreenAdInfo> CREATOR = new Parcelable.Creator<ScreenAdInfo>() {
        @Override
        public ScreenAdInfo createFromParcel(Parcel source) {
            return new ScreenAdInfo(source);
        }

        @Override
        public ScreenAdInfo[] newArray(int size) {
            return new ScreenAdInfo[size];
        }
    };

    public ScreenAdInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, including adAppID before adID.
     * mId is not read, so it stays 0.
     */
    private ScreenAdInfo(Parcel in) {
        adTitle = in.readString();
        adImageUrl = in.readString();
        adUrl = in.readString();
        adShowTimes = in.readInt();
        adStartTime = in.readLong();
        adEndTime = in.readLong();
        adAppID = in.readLong();
        adID = in.readLong();
        adCID = in.readLong();
        type = in.readInt();
        apkUrl  = in.readString();
        packageName = in.readString();
    }

    /**
     * Builds a row without the row id, so SQLite assigns _id on insert. adShowTimes is included
     * here, unlike in the update branch of addItem.
     */
    public ContentValues toContentValues() {
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(COLUMN_AD_SHOWTIMES, adShowTimes);
        sContentValues.put(COLUMN_AD_TITLE, adTitle);
        sContentValues.put(COLUMN_AD_IMAGEURL, adImageUrl);
        sContentValues.put(COLUMN_AD_URL, adUrl);
        sContentValues.put(COLUMN_AD_START_TIME, adStartTime);
        sContentValues.put(COLUMN_AD_END_TIME, adEndTime);
        sContentValues.put(COLUMN_AD_ID, adID);
        sContentValues.put(COLUMN_AD_APPID, adAppID);
        sContentValues.put(COLUMN_AD_CID, adCID);
        sContentValues.put(COLUMN_TYPE, type);
        sContentValues.put(COLUMN_APKURL, apkUrl);
        sContentValues.put(COLUMN_PACKAGENAME, packageName);
        return sContentValues;
    }

    /**
     * Reads the cursor's current row by position, so the cursor must come from a query with
     * CONTENT_PROJECTION and already be on a row. Returns this for chaining.
     */
    public ScreenAdInfo restore(Cursor cursor) {
        mId = cursor.getLong(0);
        adShowTimes = cursor.getInt(1);
        adTitle = cursor.getString(2);
        adImageUrl = cursor.getString(3);
        adUrl = cursor.getString(4);
        adStartTime = cursor.getLong(5);
        adEndTime = cursor.getLong(6);
        adID = cursor.getLong(7);
        adAppID = cursor.getLong(8);
        adCID = cursor.getLong(9);
        type = cursor.getInt(10);
        apkUrl  = cursor.getString(11);
        packageName = cursor.getString(12);
        return this;
    }

    public String[] getContentProjection() {
        return CONTENT_PROJECTION;
    }

    /**
     * Upserts by adID: if a row with the same adID exists, its fields are overwritten; otherwise
     * the table is emptied and this ad is inserted. Errors are printed and swallowed, so the
     * caller gets no sign of failure.
     */
    public static void addItem(ScreenAdInfo adinfo) {
        Context sContext = MyApp.getInstance().getApplicationContext();
        SQLiteDatabase db = new GridViewListDBHelper(sContext).getWritableDatabase();
        Cursor sCursor = null;
        try {
            String[] colName = {String.valueOf(System.currentTimeMillis())};
            final String where = COLUMN_AD_ID + " = ? ";
            final String cid = String.valueOf(adinfo.adID);
            String[] selArgs = {cid};
            sCursor = db.query(TABLE, CONTENT_PROJECTION,
                    where, selArgs, null, null, null);
            // On update the stored show count is left as it is, so repeating the same ad does not
            // overwrite the count with the incoming value.
            if (sCursor != null && sCursor.moveToFirst()) {
                ContentValues sContentValues = new ContentValues();
                sContentValues.put(COLUMN_AD_APPID, adinfo.adAppID);
                sContentValues.put(COLUMN_AD_CID, adinfo.adCID);
                sContentValues.put(COLUMN_AD_END_TIME, adinfo.adEndTime);
                sContentValues.put(COLUMN_AD_ID, adinfo.adID);
                sContentValues.put(COLUMN_AD_IMAGEURL, adinfo.adImageUrl);
                sContentValues.put(COLUMN_AD_START_TIME, adinfo.adStartTime);
                sContentValues.put(COLUMN_AD_TITLE, adinfo.adTitle);
                sContentValues.put(COLUMN_AD_URL, adinfo.adUrl);
                sContentValues.put(COLUMN_TYPE, adinfo.type);
                sContentValues.put(COLUMN_APKURL, adinfo.apkUrl);
                sContentValues.put(COLUMN_PACKAGENAME, adinfo.packageName);
                db.update(TABLE, sContentValues, where, selArgs);
            } else {
                // Every row is removed before a new ad is inserted, so the table holds at most one ad.
                db.delete(TABLE, null, null);
                // A fresh copy is built and inserted; toContentValues leaves out mId, so the new
                // row gets its own _id.
                ScreenAdInfo sFolderList = new ScreenAdInfo();
                sFolderList.adAppID = adinfo.adAppID;
                sFolderList.adCID = adinfo.adCID;
                sFolderList.adEndTime = adinfo.adEndTime;
                sFolderList.adID = adinfo.adID;
                sFolderList.adImageUrl = adinfo.adImageUrl;
                sFolderList.adStartTime = adinfo.adStartTime;
                sFolderList.adTitle = adinfo.adTitle;
                sFolderList.adUrl = adinfo.adUrl;
                sFolderList.adShowTimes = adinfo.adShowTimes;
                sFolderList.type = adinfo.type;
                sFolderList.apkUrl = adinfo.apkUrl;
                sFolderList.packageName = adinfo.packageName;
                db.insert(TABLE, null, sFolderList.toContentValues());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(sCursor, db);
        }
    }

    /**
     * Sets the show count of the row whose _id equals id; an unknown id updates nothing. Unlike
     * the other methods it has no try block, so a database error reaches the caller.
     */
    public static void setShowTimes(long id, int showtimes) {
        Context sContext = MyApp.getInstance().getApplicationContext();
        SQLiteDatabase db = new GridViewListDBHelper(sContext).getWritableDatabase();
        final String where = RECORD_ID + " = ? ";
        String[] selArgs = {String.valueOf(id)};
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(COLUMN_AD_SHOWTIMES, showtimes);
        db.update(TABLE, sContentValues, where, selArgs);
        closeCursor(null, db);
    }

    /**
     * Returns the earliest-starting ad whose show count is not 0 and whose time window contains
     * now, or null if nothing matches or the query fails.
     */
    public static ScreenAdInfo getItems() {
        Context sContext = MyApp.getInstance().getApplicationContext();
        SQLiteDatabase db = new GridViewListDBHelper(sContext).getWritableDatabase();
        Cursor sCursor = null;
        ScreenAdInfo sFolderList = null;
        try {
            // Both bounds are strict. Example: with start 1000, end 5000 and now 3000 the row
            // matches, but at now 5000 it does not. Stored times are compared with
            // System.currentTimeMillis, so they are treated as epoch milliseconds.
            final String where = COLUMN_AD_SHOWTIMES + " != ? and " +
                    COLUMN_AD_START_TIME + " < ?" +
                    " and " + COLUMN_AD_END_TIME + " > ?" ;
            String[] selArgs = {String.valueOf(0), String.valueOf(System.currentTimeMillis()), String.valueOf(System.currentTimeMillis())};
            String sortOrder = COLUMN_AD_START_TIME + " asc" ;
            sCursor = db.query(TABLE, CONTENT_PROJECTION,
                    where, selArgs, null, null, sortOrder);
            // Only the first row in ascending start-time order is used; later matches are ignored.
            if(!sCursor.moveToFirst()) return  null;
            sFolderList = new ScreenAdInfo();
            sFolderList.restore(sCursor);
            return sFolderList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeCursor(sCursor, db);
        }
    }
    
    /**
     * Returns the largest adCID stored: rows are sorted by adCID descending and the first is
     * taken. Returns -1 if the table is empty or the query fails.
     */
    public static long getMaxAdId(){
        Cursor sCursor = null;
        SQLiteDatabase db = null;
        long mAdCid = -1;
        try {
            Context sContext = MyApp.getInstance().getApplicationContext();
            db = new GridViewListDBHelper(sContext).getWritableDatabase();
            String sortOrder = COLUMN_AD_CID + " desc ";
            sCursor = db.query(TABLE, CONTENT_PROJECTION,
                    null, null, null, null,sortOrder);
            if(!sCursor.moveToNext()) return  mAdCid;
            ScreenAdInfo sFolderList = new ScreenAdInfo();
            sFolderList.restore(sCursor);
            mAdCid = sFolderList.adCID;
            return mAdCid;
        } catch (Exception e) {
            e.printStackTrace();
            return mAdCid;
        } finally {
            closeCursor(sCursor, db);
        }
    }

    /**
     * Closes whichever of the two is not null. Every static database method ends here because each
     * one opens its own database.
     */
    private static void closeCursor(Cursor sCursor, SQLiteDatabase db) {

        if (db != null) {
            db.close();
        }
        if (sCursor != null) {
            sCursor.close();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly, so a new field has to be
        // added at the same position in both.
        dest.writeString(adTitle);
        dest.writeString(adImageUrl);
        dest.writeString(adUrl);
        dest.writeInt(adShowTimes);
        dest.writeLong(adStartTime);
        dest.writeLong(adEndTime);
        dest.writeLong(adAppID);
        dest.writeLong(adID);
        dest.writeLong(adCID);
        dest.writeInt(type);
        dest.writeString(apkUrl);
        dest.writeString(packageName);
    }

    /**
     * Fills this instance from a JSON string and returns it. Returns null if the string is not
     * valid JSON or any of the ten keys is missing or has the wrong type; fields set before the
     * failure keep their new values. adAppID, adCID and mId are never set here.
     */
    public ScreenAdInfo parse(String data) {
        //json parse
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
            adTitle = jsonObject.getString("k");
            adStartTime = jsonObject.getLong("c8");
            adEndTime = jsonObject.getLong("c9");
            adID = jsonObject.getLong("i");
            adShowTimes = jsonObject.getInt("c6");
            adImageUrl = jsonObject.getString("ca");
            adUrl = jsonObject.getString("au");
            type = jsonObject.getInt("type");
            apkUrl = jsonObject.getString("aa");
            packageName = jsonObject.getString("pk");

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return this;
    }

    /**
     * Copies every field of adinfo into this, including mId, and returns this.
     */
    public ScreenAdInfo convertScreenAd(ScreenAdInfo adinfo) {
        adTitle = adinfo.adTitle;
        adStartTime = adinfo.adStartTime;
        adEndTime = adinfo.adEndTime;
        adID = adinfo.adID;
        adAppID = adinfo.adAppID;
        adCID = adinfo.adCID;
        adShowTimes = adinfo.adShowTimes;
        adImageUrl = adinfo.adImageUrl;
        adUrl = adinfo.adUrl;
        mId = adinfo.mId;
        type = adinfo.type;
        apkUrl = adinfo.apkUrl;
        packageName = adinfo.packageName;
        return this;
    }
}
