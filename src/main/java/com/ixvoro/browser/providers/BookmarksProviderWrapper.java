/*
 * Reads and writes bookmarks and history through the ContentResolver, on one table whose rows can
 * be a bookmark, a history entry or both. Removing either role first clears its flag or visit
 * count with unmark, and deletes only the rows that lack the other role. This way a bookmarked
 * page survives history trimming, and a visited page survives bookmark deletion. Query methods
 * return provider cursors that the caller must close, except getUrlSuggestions, which copies its
 * rows into a MatrixCursor.
 */
package com.ixvoro.browser.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;

import com.ixvoro.browser.utils.Constants;

import java.io.ByteArrayOutputStream;

/**
 * Static helpers over the provider's bookmarks table, which holds both bookmarks (bookmark = 1)
 * and history (visits > 0). A row stays while it is either.
 */
public class BookmarksProviderWrapper {

    /**
     * STOCK named the platform browser's bookmarks, which the platform no longer offers; both
     * sources are served from the app's own table.
     */
    public static enum BookmarksSource {
        STOCK, INTERNAL
    }

    private static final String[] BOOKMARKS_PROJECTION = { "_id", "title", "url", "favicon" };
    private static final String[] HISTORY_PROJECTION = { "_id", "title", "url", "bookmark" };
    private static final int SUGGESTIONS_LIMIT = 20;

    private static BookmarksSource sBookmarksSource = BookmarksSource.STOCK;

    public static void setBookmarksSource(BookmarksSource source) {
        sBookmarksSource = source;
    }

    /**
     * Bookmarks, then history, whose title or url contains pattern. The weave flag is ignored, as
     * there is no separate weave store.
     */
    public static Cursor getUrlSuggestions(ContentResolver contentResolver, String pattern, boolean useWeave) {
        MatrixCursor result = new MatrixCursor(new String[] { "_id", "URL_SUGGESTION_TITLE", "URL_SUGGESTION_URL" });
        // Returns an empty cursor that still has the three columns, so callers can read it the
        // same way.
        if (pattern == null) {
            return result;
        }
        // A % or _ inside pattern also acts as a LIKE wildcard.
        String like = "%" + pattern + "%";
        Cursor c = contentResolver.query(Constants.BOOKMARKS_URI, new String[] { "_id", "title", "url" },
                "(bookmark = 1 OR visits > 0) AND (title LIKE ? OR url LIKE ?)", new String[] { like, like },
                "bookmark DESC, visits DESC, date DESC");
        if (c != null) {
            // The count is checked before each row is added. For example, 35 matches yield 20
            // rows, and the rest of the provider cursor is not read.
            while (c.moveToNext() && result.getCount() < SUGGESTIONS_LIMIT) {
                result.addRow(new Object[] { c.getLong(0), c.getString(1), c.getString(2) });
            }
            c.close();
        }
        return result;
    }

    public static boolean checkBookmarkIsExist(ContentResolver contentResolver, String url, int excludeRowId) {
        return exists(contentResolver, "url = ?", url, excludeRowId);
    }

    public static boolean checkBookmarkIsExistByName(ContentResolver contentResolver, String title, int excludeRowId) {
        return exists(contentResolver, "title = ?", title, excludeRowId);
    }

    /**
     * Only bookmark rows match. Passing the row being edited as excludeRowId stops it from
     * matching itself. The arguments follow the placeholder order, row id first and then the
     * value.
     */
    private static boolean exists(ContentResolver contentResolver, String where, String value, int excludeRowId) {
        Cursor c = contentResolver.query(Constants.BOOKMARKS_URI, new String[] { "_id" },
                "bookmark = 1 AND _id <> ? AND " + where, new String[] { String.valueOf(excludeRowId), value }, null);
        boolean result = false;
        if (c != null) {
            result = c.moveToFirst();
            c.close();
        }
        return result;
    }

    /**
     * rowId -1 bookmarks the history row of this url if there is one, otherwise inserts a new row;
     * any other rowId updates that row.
     */
    public static void setAsBookmark(ContentResolver contentResolver, long rowId, String title, String url, boolean isBookmark) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("bookmark", isBookmark ? 1 : 0);
        if (rowId == -1) {
            values.put("date", now);
            values.put("created", now);
            // Turns only a non-bookmarked row with exactly this url into a bookmark. Because
            // visits is not in values, its visit count is kept, while date and created are reset
            // to now.
            if (contentResolver.update(Constants.BOOKMARKS_URI, values, "url = ? AND bookmark = 0", new String[] { url }) == 0) {
                // A new row starts with 0 visits, so it does not appear as history.
                values.put("visits", 0);
                contentResolver.insert(Constants.BOOKMARKS_URI, values);
            }
        } else {
            // Updates title, url and flag only, so the row's date and visit count stay as they
            // are.
            contentResolver.update(Constants.BOOKMARKS_URI, values, "_id = ?", new String[] { String.valueOf(rowId) });
        }
    }

    /**
     * sortMode 0 sorts by title, 1 by most recent visit.
     */
    public static Cursor getStockBookmarks(ContentResolver contentResolver, int sortMode) {
        // Any sortMode other than 1 sorts by title, ignoring case.
        String order = sortMode == 1 ? "date DESC" : "title COLLATE NOCASE ASC";
        return contentResolver.query(Constants.BOOKMARKS_URI, BOOKMARKS_PROJECTION, "bookmark = 1", null, order);
    }

    public static void deleteStockBookmark(ContentResolver contentResolver, long id) {
        String[] args = { String.valueOf(id) };
        // A row that has visits loses only its bookmark flag and stays as history. A row without
        // visits is deleted on the next line.
        unmark(contentResolver, "bookmark", "_id = ? AND visits > 0", args);
        contentResolver.delete(Constants.BOOKMARKS_URI, "_id = ? AND (visits IS NULL OR visits = 0)", args);
    }

    public static void deleteAllStockBookmark(ContentResolver contentResolver) {
        // The same split as deleteStockBookmark, applied to every bookmark at once.
        unmark(contentResolver, "bookmark", "bookmark = 1 AND visits > 0", null);
        contentResolver.delete(Constants.BOOKMARKS_URI, "bookmark = 1 AND (visits IS NULL OR visits = 0)", null);
    }

    /**
     * History rows, most recent first.
     */
    public static Cursor getHistory(ContentResolver contentResolver) {
        return contentResolver.query(Constants.BOOKMARKS_URI, HISTORY_PROJECTION, "visits > 0", null, "date DESC");
    }

    /**
     * Counts a visit of url (or originalUrl) and trims the history to historySize entries.
     */
    public static void updateHistory(ContentResolver contentResolver, String title, String url, String originalUrl, int historySize) {
        long now = System.currentTimeMillis();
        // When originalUrl is null, url is bound to both placeholders.
        String[] args = { url, originalUrl != null ? originalUrl : url };
        Cursor c = contentResolver.query(Constants.BOOKMARKS_URI, new String[] { "_id", "visits" }, "url = ? OR url = ?", args, null);
        if (c != null) {
            ContentValues values = new ContentValues();
            values.put("date", now);
            if (title != null) {
                values.put("title", title);
            }
            // Only the first matching row is counted, even if both urls have rows. A bookmark with
            // 0 visits becomes history with 1.
            if (c.moveToFirst()) {
                values.put("visits", c.getInt(1) + 1);
                contentResolver.update(Constants.BOOKMARKS_URI, values, "_id = ?", new String[] { c.getString(0) });
            } else {
                values.put("url", url);
                // A new row takes url as its title when no title is given.
                values.put("title", title != null ? title : url);
                values.put("visits", 1);
                values.put("created", now);
                values.put("bookmark", 0);
                contentResolver.insert(Constants.BOOKMARKS_URI, values);
            }
            c.close();
        }
        // Keeps the newest historySize history rows by date. For example, 103 history rows with
        // historySize 100 trim the 3 oldest. A size of 0 trims everything, including this visit,
        // and a negative one means no SQLite limit, so nothing is trimmed. Trimming runs even when
        // the query above returned null.
        String older = "visits > 0 AND _id NOT IN (SELECT _id FROM bookmarks WHERE visits > 0 ORDER BY date DESC LIMIT ?)";
        String[] limit = { String.valueOf(historySize) };
        // Old entries that are bookmarks keep their row with visits set to 0. Only entries that
        // are not bookmarks are deleted.
        unmark(contentResolver, "visits", older + " AND bookmark = 1", limit);
        contentResolver.delete(Constants.BOOKMARKS_URI, older + " AND bookmark = 0", limit);
    }

    public static void deleteHistoryRecord(ContentResolver contentResolver, long id) {
        String[] args = { String.valueOf(id) };
        // A bookmark keeps its row with 0 visits and so leaves the history. Any other row is
        // deleted.
        unmark(contentResolver, "visits", "_id = ? AND bookmark = 1", args);
        contentResolver.delete(Constants.BOOKMARKS_URI, "_id = ? AND bookmark = 0", args);
    }

    /**
     * Stores the page snapshot as PNG in the favicon column of the rows of url or originalUrl.
     */
    public static void updateFavicon(ContentResolver contentResolver, String url, String originalUrl, Bitmap favicon) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The quality argument has no effect for PNG, which is lossless.
        favicon.compress(Bitmap.CompressFormat.PNG, 100, os);
        ContentValues values = new ContentValues();
        values.put("favicon", os.toByteArray());
        // Every row whose url matches either value gets the image, whether it is a bookmark,
        // history or both.
        contentResolver.update(Constants.BOOKMARKS_URI, values, "url = ? OR url = ?",
                new String[] { url, originalUrl != null ? originalUrl : url });
    }

    private static void unmark(ContentResolver contentResolver, String column, String where, String[] args) {
        ContentValues values = new ContentValues();
        values.put(column, 0);
        contentResolver.update(Constants.BOOKMARKS_URI, values, where, args);
    }
}
