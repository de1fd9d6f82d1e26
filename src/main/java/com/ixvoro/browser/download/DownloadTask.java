/*
 * Stores one download as a row in the content-provider table at CONTENT_URI and offers the static
 * queries and updates that manage those rows. toContentValues and getContent convert between the
 * public fields and the table columns, and most helpers identify a row by the pair of type and
 * pkg. The STATE_ values are numbered in ascending order, so "state < X" range queries select
 * groups of tasks such as all active ones. Tasks also travel between components as a Parcelable,
 * and ComparatorImpl orders them by their in-memory isInstalled flag.
 */
package com.ixvoro.browser.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.db.LauncherProvider;
import com.ixvoro.browser.entity.NetApplicationInfo;
import com.ixvoro.browser.log.StatisticsUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class DownloadTask implements Parcelable {
    private static String TAG = "DownloadTask";

    /**
     * Every read, insert, update and delete in this class targets this one table URI, either
     * through the LauncherProvider helpers or directly through the context's ContentResolver.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.broswer.best.widget/download");

    /**
     * These values are the stored column names. Changing one changes which column is read and
     * written, and CONTENT_PROJECTION and getContent must stay aligned with them.
     */
    public static final String COLUMN_RECORD_ID = "_id";
    public static final String COLUMN_SERVER_ID = "sId";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TASK_NAME = "tn";
    public static final String COLUMN_TASK_VERSION = "tv";
    public static final String COLUMN_TASK_VERSION_CODE = "tvc";
    public static final String COLUMN_TASK_SIZE = "ts";
    public static final String COLUMN_DOWNLOAD_URL = "du";
    public static final String COLUMN_DOWNLOAD_TIME = "dt";
    public static final String COLUMN_IMAGE_URL = "iu";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_PKG = "pkg";
    public static final String COLUMN_CRC32 = "c32";
    public static final String COLUMN_MIME_TYPE = "mimeType";
    public static final String COLUMN_MIAOZHUANG = "mz";
    public static final String COLUMN_FROM_ID = "fromId";
    /**
     * Values for the mimeType field and column.
     */
    public static final int MIME_TYPE_APK = 0;
    public static final int MIME_TYPE_APK_URL = 1;

    /**
     * Task kinds stored in the type column. Together with pkg, the type forms the key that
     * addDownloadTask, updateState and the single-task delete match on.
     */
    public static final int TYPE_SELF_UPDATE = -1;
    public static final int TYPE_OTA = -2;
    public static final int TYPE_LAUNCHER = 1;
    public static final int TPYE_INFO_FLOW =3;
    public static final int TPYE_VIDEO_WIDGET =5;
    public static final int TYPE_PUSH = 7;
    public static final int TPYE_MIAOZHUANG = 4;

    /**
     * The states are ordered on purpose: "state < STATE_PAUSE" selects 1 to 3 (waiting, retrying,
     * ongoing), and "state < STATE_FINISH" also includes paused (4). Renumbering them changes what
     * every range query below returns.
     */
    public static final int STATE_WAIT = 1;
    public static final int STATE_RETRY = 2;
    public static final int STATE_ONGOING = 3;
    public static final int STATE_PAUSE = 4;
    public static final int STATE_FINISH = 5;

    /**
     * Not stored in the table. It is carried only through the parcel and read by compare.
     */
    public boolean isInstalled;

    /**
     * The row's _id. getContent fills it, but toContentValues never writes it, so inserts and
     * updates leave the id to the provider.
     */
    public long mId;
    public String sId;
    public int type;
    public String title;
    public String version;
    public String pkg;
    public String crc32;
    public int versionCode;
    public int mimeType;
    public long taskSize;
    public String downloadUrl;
    public long downloadTime;
    public String imageUrl;
    /**
     * A newly built task starts in the waiting state.
     */
    public int state = STATE_WAIT;

    /**
     * Not persisted. It crosses components only inside the parcel.
     */
    public long currDownloadSize;

    public int miaozhuang;
    public long fromId;

    /**
     * Neither persisted nor parceled, so it is lost whenever a task is reloaded or unparceled.
     */
    public Drawable iconDrawable;

    /**
     * getContent reads columns by index, so this order (0 = _id through 15 = fromId) must match
     * its getter calls exactly.
     */
    private static final String[] CONTENT_PROJECTION = new String[] {
            COLUMN_RECORD_ID,
            COLUMN_SERVER_ID,
            COLUMN_TYPE,
            COLUMN_TASK_NAME,
            COLUMN_TASK_VERSION,
            COLUMN_TASK_VERSION_CODE,
            COLUMN_TASK_SIZE,
            COLUMN_DOWNLOAD_URL,
            COLUMN_DOWNLOAD_TIME,
            COLUMN_IMAGE_URL,
            COLUMN_STATE,
            COLUMN_PKG,
            COLUMN_CRC32,
            COLUMN_MIME_TYPE,
            COLUMN_MIAOZHUANG,
            COLUMN_FROM_ID
    };

    public String[] getContentProjection() {
        return CONTENT_PROJECTION;
    }

    /**
     * Puts every column except _id. addDownloadTask uses the result both to insert a new row and
     * to overwrite an existing row in full.
     */
    public ContentValues toContentValues() {
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(COLUMN_SERVER_ID, sId);
        sContentValues.put(COLUMN_TYPE, type);
        sContentValues.put(COLUMN_TASK_NAME, title);
        sContentValues.put(COLUMN_TASK_VERSION, version);
        sContentValues.put(COLUMN_TASK_VERSION_CODE, versionCode);
        sContentValues.put(COLUMN_TASK_SIZE, taskSize);
        sContentValues.put(COLUMN_DOWNLOAD_URL, downloadUrl);
        sContentValues.put(COLUMN_DOWNLOAD_TIME, downloadTime);
        sContentValues.put(COLUMN_IMAGE_URL, imageUrl);
        sContentValues.put(COLUMN_STATE, state);
        sContentValues.put(COLUMN_PKG, pkg);
        sContentValues.put(COLUMN_CRC32, crc32);
        sContentValues.put(COLUMN_MIME_TYPE, mimeType);
        sContentValues.put(COLUMN_MIAOZHUANG, miaozhuang);
        sContentValues.put(COLUMN_FROM_ID, fromId);
        return sContentValues;
    }

    /**
     * Expects a cursor queried with CONTENT_PROJECTION and already positioned on a row. Each field
     * is read by its index in that projection.
     */
    public static DownloadTask getContent(Cursor cursor) {
        DownloadTask sDownloadTask = new DownloadTask();
        sDownloadTask.mId = cursor.getLong(0);
        sDownloadTask.sId = cursor.getString(1);
        sDownloadTask.type = cursor.getInt(2);
        sDownloadTask.title = cursor.getString(3);
        sDownloadTask.version = cursor.getString(4);
        sDownloadTask.versionCode = cursor.getInt(5);
        sDownloadTask.taskSize = cursor.getLong(6);
        sDownloadTask.downloadUrl = cursor.getString(7);
        sDownloadTask.downloadTime = cursor.getLong(8);
        sDownloadTask.imageUrl = cursor.getString(9);
        sDownloadTask.state = cursor.getInt(10);
        sDownloadTask.pkg = cursor.getString(11);
        sDownloadTask.crc32 = cursor.getString(12);
        sDownloadTask.mimeType = cursor.getInt(13);
        sDownloadTask.miaozhuang = cursor.getInt(14);
        sDownloadTask.fromId = cursor.getLong(15);
        return sDownloadTask;
    }

    /**
     * Works as an upsert keyed on type and pkg: an existing row is overwritten, and otherwise a
     * new row is inserted and start statistics are logged.
     */
    public synchronized static void addDownloadTask(Context context, DownloadTask aTask) {
        Cursor cursor = null;
        final String where = DownloadTask.COLUMN_TYPE + " = ? and " + DownloadTask.COLUMN_PKG + " = ? ";
        final String[] selectionArgs = { String.valueOf(aTask.type), aTask.pkg };

        try {
            cursor = LauncherProvider.query(context, CONTENT_URI, CONTENT_PROJECTION, where,
                    selectionArgs, null);

            // A matching row exists, so the task is reset to waiting before the overwrite. A
            // re-added task is queued again whatever its stored state was. The cursor is closed
            // before the update runs.
            if (cursor.moveToFirst()) {
                aTask.state = STATE_WAIT;
                LauncherProvider.closeCursor(cursor);
                LauncherProvider.update(context, CONTENT_URI, aTask.toContentValues(), where, selectionArgs);
            } else {
                LauncherProvider.closeCursor(cursor);
                // Only a fresh insert logs statistics; the push log is added only for TYPE_PUSH
                // tasks.
                context.getContentResolver().insert(CONTENT_URI, aTask.toContentValues());
                if (aTask.type == DownloadTask.TYPE_PUSH) {
                    StatisticsUtil.addPushDownloadLog(aTask.pkg);
                }
                com.ixvoro.browser.widget.log.StatisticsUtil.getInstance(context).addDownloadStartLog(aTask);
            }
        } catch (Exception e) {
            // If the lookup or a write throws, the task is still inserted and a start log
            // recorded, but without the push log.
            e.printStackTrace();
            LauncherProvider.closeCursor(cursor);
            context.getContentResolver().insert(CONTENT_URI, aTask.toContentValues());
            com.ixvoro.browser.widget.log.StatisticsUtil.getInstance(context).addDownloadStartLog(aTask);
        } finally {
            // Runs on every path, after the cursor was already closed in the branches above.
            LauncherProvider.closeCursor(cursor);
        }
    }

    /**
     * Instance-level synchronized locks on this object, not on the class, so this method is not
     * serialized with the static helpers. With an empty pkg, neither the field nor the row
     * changes. The update writes state and descriptive fields only, leaving downloadUrl, crc32,
     * mimeType and downloadTime as stored.
     */
    public synchronized void updateState(Context context, int state) {
        if (!TextUtils.isEmpty(pkg)) {
            this.state = state;
            ContentValues values = new ContentValues();
            values.put(DownloadTask.COLUMN_STATE, state);
            values.put(DownloadTask.COLUMN_SERVER_ID, sId);
            values.put(DownloadTask.COLUMN_TASK_NAME, title);
            values.put(DownloadTask.COLUMN_TASK_SIZE, taskSize);
            values.put(DownloadTask.COLUMN_TASK_VERSION, version);
            values.put(DownloadTask.COLUMN_TASK_VERSION_CODE, versionCode);
            values.put(DownloadTask.COLUMN_IMAGE_URL, imageUrl);
            final String where = DownloadTask.COLUMN_TYPE + " = ? and " + DownloadTask.COLUMN_PKG + " = ?";
            final String[] selectionArgs = {String.valueOf(type), pkg};
            LauncherProvider.update(context, CONTENT_URI, values, where, selectionArgs);
        }
    }

    /** 将state为STATE_FINISH的任务删除  */
    public synchronized static void deleteDownloadTask(Context context, String pkg) {
        // Matches the package across every type, but only rows already in STATE_FINISH; waiting,
        // paused or ongoing rows for the same package are kept.
        final String where = DownloadTask.COLUMN_PKG + " = ? and " + DownloadTask.COLUMN_STATE + " = ? ";
        final String[] selectionArgs = {pkg, String.valueOf(DownloadTask.STATE_FINISH)};
        LauncherProvider.delete(context, CONTENT_URI, where, selectionArgs);
    }

    /** 将任务删除  */
    public synchronized static void deleteDownloadTask(Context context, DownloadTask aTask) {
        // Deletes the row with this task's type and pkg key, whatever its state.
        final String where = DownloadTask.COLUMN_TYPE + " = ? and " + DownloadTask.COLUMN_PKG + " = ? ";
        final String[] selectionArgs = {String.valueOf(aTask.type), aTask.pkg};
        LauncherProvider.delete(context, CONTENT_URI, where, selectionArgs);
    }

    /**
     * Counts rows in states 1 to 3 through the application context. Any exception is swallowed and
     * yields 0.
     */
    public synchronized static int getDownloaddingCount() {
        int sCount = 0;
        try {
            Context sContext = MyApp.getInstance().getApplicationContext();

            final String where = DownloadTask.COLUMN_STATE + " < ? ";
            final String[] selectionArgs = {String.valueOf(DownloadTask.STATE_PAUSE)};

            sCount = LauncherProvider.count(sContext, CONTENT_URI, where, selectionArgs);
        } catch (Exception e) {
        }
        return sCount;
    }

    public synchronized static DownloadTask loadOneDownloaddingTask(Context context, int position) {
        DownloadTask sDownloadTask = null;

        // Ascending state puts waiting rows first, then retrying, then ongoing.
        final String order = DownloadTask.COLUMN_STATE + " asc ";
        final String where = DownloadTask.COLUMN_STATE + " < ?";
        final String[] selectionArgs = {String.valueOf(DownloadTask.STATE_PAUSE)};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, where,
                    selectionArgs, order);
            // A fresh cursor sits before the first row, so moving position + 1 lands on row index
            // position. For example, 0 gives the first row. A position past the end makes move
            // return false, and the method returns null.
            if (cursor.move(position + 1)) {
                sDownloadTask = getContent(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LauncherProvider.closeCursor(cursor);
        }
        return sDownloadTask;
    }

    /**
     * Installed tasks sort after the others: -1 when only another is installed, 1 when only this
     * one is, otherwise 0.
     */
    public int compare(DownloadTask another) {
        if (another.isInstalled) {
            return isInstalled ? 0 : -1;
        }
        return isInstalled ? 1 : 0;
    }

    /**
     * Returns null for an empty pkg. Otherwise it returns a list of every row with that package
     * across all types, which is empty when nothing matches and holds only the rows read so far if
     * the query fails.
     */
    public synchronized static ArrayList<DownloadTask> getDownloadTask(Context context, String pkg) {
        ArrayList<DownloadTask> downloadTaskList = null;

        if (!TextUtils.isEmpty(pkg)) {
            final String where = DownloadTask.COLUMN_PKG + " = ? ";
            final String[] selectionArgs = {pkg};

            downloadTaskList = new ArrayList<>();

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(CONTENT_URI,
                        CONTENT_PROJECTION, where, selectionArgs, null);

                while (cursor.moveToNext()) {
                    DownloadTask downloadTask = getContent(cursor);
                    downloadTaskList.add(downloadTask);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                LauncherProvider.closeCursor(cursor);
            }
        }

        return downloadTaskList;
    }

    /**
     * Returns the first row whose type and download URL both match, or null for an empty URL, no
     * match or an error.
     */
    public synchronized static DownloadTask getDownloadTaskWithUrl(Context context, int type, String url) {
        DownloadTask sDownloadTask = null;

        if (!TextUtils.isEmpty(url)) {
            final String where = DownloadTask.COLUMN_TYPE + " = ? and " + DownloadTask.COLUMN_DOWNLOAD_URL + " = ? ";
            final String[] selectionArgs = { String.valueOf(type), url };

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(CONTENT_URI,
                        CONTENT_PROJECTION, where, selectionArgs, null);

                if (cursor.moveToNext()) {
                    sDownloadTask = getContent(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                LauncherProvider.closeCursor(cursor);
            }
        }
        return sDownloadTask;
    }

    /**
     * Looks up the single row keyed by pkg and type; returns null for an empty pkg.
     */
    public synchronized static DownloadTask getDownloadTask(Context context, int type, String pkg) {
        DownloadTask sDownloadTask = null;

        if (!TextUtils.isEmpty(pkg)) {
            final String where = DownloadTask.COLUMN_PKG + " = ? and " + DownloadTask.COLUMN_TYPE + " = ? ";
            final String[] selectionArgs = {pkg, String.valueOf(type)};

            sDownloadTask = getDownloadTask(context, where, selectionArgs);
        }
        return sDownloadTask;
    }

    /**
     * The sort is null, so "first" means the provider's default order. The method returns null
     * when there is no row or the query throws.
     */
    private static DownloadTask getDownloadTask(Context context, String where, String[] selectionArgs) {
        DownloadTask sDownloadTask = null;
        Cursor cursor = null;

        String sort = null;
        try {
            cursor = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    where, selectionArgs, sort);

            if (cursor.moveToFirst()) {
                sDownloadTask = getContent(cursor);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LauncherProvider.closeCursor(cursor);
        }
        return sDownloadTask;
    }

    /** 所有任务列表 */
    public synchronized static ArrayList<DownloadTask> getAllDownloadTasks() {
        // A null selection returns every row of every type and state.
        return getDownloadTasks(null, null);
    }

    public synchronized static ArrayList<DownloadTask> getAllAutoUpdateTasks() {
        // "state < STATE_FINISH" keeps waiting, retrying, ongoing and paused rows, and excludes
        // finished ones.
        final String where = DownloadTask.COLUMN_STATE + " < ? ";
        final String[] selectionArgs = {String.valueOf(DownloadTask.STATE_FINISH)};
        return getDownloadTasks(where, selectionArgs);
    }

    public synchronized static ArrayList<DownloadTask> getAllPausedTasks() {
        final String where = DownloadTask.COLUMN_STATE + " = ? ";
        final String[] selectionArgs = {String.valueOf(DownloadTask.STATE_PAUSE)};
        return getDownloadTasks(where, selectionArgs);
    }

    public synchronized static ArrayList<DownloadTask> getAllDownloadingTasks() {
        // Same filter as getDownloaddingCount: states 1 to 3.
        final String where = DownloadTask.COLUMN_STATE + " < ? ";
        final String[] selectionArgs = {String.valueOf(DownloadTask.STATE_PAUSE)};
        return getDownloadTasks(where, selectionArgs);
    }

    private static ArrayList<DownloadTask> getDownloadTasks(String where, String[] selectionArgs) {
        // Shared loader for the list queries. It always uses the application context and returns
        // an empty list rather than null on error.
        Context sContext = MyApp.getInstance().getApplicationContext();
        ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();

        Cursor cursor = null;
        try {
            cursor = sContext.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    where, selectionArgs, null);

            while (cursor.moveToNext()) {
                DownloadTask downloadTask = getContent(cursor);
                downloadTasks.add(downloadTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LauncherProvider.closeCursor(cursor);
        }
        return downloadTasks;
    }

    /**
     * Keys the results by pkg. If several rows of this type share a package, the row read last
     * replaces the earlier ones.
     */
    public synchronized static HashMap<String, DownloadTask> getDownloadTasks(int type) {
        Context sContext = MyApp.getInstance().getApplicationContext();

        final String where = DownloadTask.COLUMN_TYPE + " = ? ";
        final String[] selectionArgs = {String.valueOf(type)};

        HashMap<String, DownloadTask> downloadTasks = new HashMap<String, DownloadTask>();

        Cursor cursor = null;
        try {
            cursor = sContext.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    where, selectionArgs, null);

            while (cursor.moveToNext()) {
                DownloadTask downloadTask = getContent(cursor);
                downloadTasks.put(downloadTask.pkg, downloadTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LauncherProvider.closeCursor(cursor);
        }
        return downloadTasks;
    }

    /** 将暂停的任务改为等待状态 */
    public synchronized static void goonAllAutoDownloadingTasks() {
        // Moves every paused row, of any type, back to waiting in one provider update.
        Context sContext = MyApp.getInstance().getApplicationContext();

        ContentValues values = new ContentValues();
        values.put(DownloadTask.COLUMN_STATE, DownloadTask.STATE_WAIT);

        final String where = DownloadTask.COLUMN_STATE + " = ? ";
        final String[] selectionArgs = {String.valueOf(DownloadTask.STATE_PAUSE)};

        sContext.getContentResolver().update(CONTENT_URI, values, where, selectionArgs);
    }

    public synchronized static void pauseAllAutoDownloadingTasks() {
        // Sets every waiting, retrying or ongoing row, of any type, to paused.
        Context sContext = MyApp.getInstance().getApplicationContext();

        ContentValues values = new ContentValues();
        values.put(DownloadTask.COLUMN_STATE, DownloadTask.STATE_PAUSE);

        final String where = DownloadTask.COLUMN_STATE + " < ? ";
        final String[] selectionArgs = {String.valueOf(DownloadTask.STATE_PAUSE)};

        sContext.getContentResolver().update(CONTENT_URI, values, where, selectionArgs);
    }

    public synchronized static void pauseAllDownloadingTasks() {
        // Issues the same update as pauseAllAutoDownloadingTasks.
        Context sContext = MyApp.getInstance().getApplicationContext();

        ContentValues values = new ContentValues();
        values.put(DownloadTask.COLUMN_STATE, DownloadTask.STATE_PAUSE);

        final String where = DownloadTask.COLUMN_STATE + " < ? ";
        final String[] selectionArgs = {String.valueOf(DownloadTask.STATE_PAUSE)};

        sContext.getContentResolver().update(CONTENT_URI, values, where, selectionArgs);
    }

    @Override
    public int hashCode() {
        // Combines type and pkg, the same pair the queries use as the key. For example, type 1
        // gives 31*17+1 = 528, then 31*528 plus pkg's hash. The method requires a non-null pkg.
        int result = 17;
        result = 31 * result + type;
        result = 31 * result + pkg.hashCode();
        return result;
    }

    /**
     * Used by getContent and convert. Unset fields keep their defaults, with state set to waiting.
     */
    public DownloadTask() {}

    /**
     * Reads must follow writeToParcel field for field, including the second currDownloadSize and
     * isInstalled. mId, crc32 and iconDrawable are not carried, so they stay at their defaults.
     */
    private DownloadTask(Parcel in) {
        sId = in.readString();
        pkg = in.readString();
        title = in.readString();
        version = in.readString();
        versionCode = in.readInt();
        taskSize = in.readLong();
        downloadUrl = in.readString();
        downloadTime = in.readLong();
        imageUrl = in.readString();
        currDownloadSize = in.readLong();
        state = in.readInt();
        isInstalled = in.readInt() != 0;
        type = in.readInt();
        mimeType = in.readInt();
        currDownloadSize = in.readLong();
        isInstalled = in.readInt() != 0;
        miaozhuang = in.readInt();
        fromId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sId);
        dest.writeString(pkg);
        dest.writeString(title);
        dest.writeString(version);
        dest.writeInt(versionCode);
        dest.writeLong(taskSize);
        dest.writeString(downloadUrl);
        dest.writeLong(downloadTime);
        dest.writeString(imageUrl);
        dest.writeLong(currDownloadSize);
        dest.writeInt(state);
        dest.writeInt(isInstalled ? 1 : 0);
        dest.writeInt(type);
        dest.writeInt(mimeType);
        dest.writeLong(currDownloadSize);
        dest.writeInt(isInstalled ? 1 : 0);
        dest.writeInt(miaozhuang);
        dest.writeLong(fromId);
    }

    /**
     * Lets Android rebuild tasks, and arrays of tasks, from a parcel.
     */
    public static final Parcelable.Creator<DownloadTask> CREATOR = new Parcelable.Creator<DownloadTask>() {
        @Override
        public DownloadTask createFromParcel(Parcel source) {
            return new DownloadTask(source);
        }

        @Override
        public DownloadTask[] newArray(int size) {
            return new DownloadTask[size];
        }

    };

    /**
     * Returns 0 unless both arguments are DownloadTask instances. Otherwise it defers to compare,
     * which places installed tasks after the others.
     */
    public static class ComparatorImpl implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            int result = 0;
            if (rhs instanceof DownloadTask) {
                if (lhs instanceof DownloadTask) {
                    result = ((DownloadTask) lhs).compare((DownloadTask) rhs);
                }
            }
            return result;
        }
    }

    public static DownloadTask convert(NetApplicationInfo appInfo) {
        // type and mId are left at 0, and state starts as waiting. A null title becomes an empty
        // string, miaozhuang takes appInfo.state, fromId takes folderId, and downloadTime is the
        // current wall-clock time.
        DownloadTask sDownloadTask = new DownloadTask();
        sDownloadTask.title = appInfo.title == null ? "" : appInfo.title.toString();
        sDownloadTask.version = appInfo.versionName;
        sDownloadTask.versionCode = appInfo.versionCode;
        sDownloadTask.taskSize = appInfo.size;
        sDownloadTask.downloadUrl = appInfo.apkUrl;
        sDownloadTask.downloadTime = System.currentTimeMillis();
        sDownloadTask.imageUrl = appInfo.iconUrl;
        sDownloadTask.state = DownloadTask.STATE_WAIT;
        sDownloadTask.pkg = appInfo.packName;
        sDownloadTask.crc32 = appInfo.crc32;
        sDownloadTask.miaozhuang = appInfo.state;
        sDownloadTask.fromId = appInfo.folderId;
        return sDownloadTask;
    }

}
