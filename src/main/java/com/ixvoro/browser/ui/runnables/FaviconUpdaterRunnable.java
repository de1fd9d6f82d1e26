package com.ixvoro.browser.ui.runnables;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvoro.browser.providers.BookmarksProviderWrapper;
import com.ixvoro.browser.utils.Constants;

/**
 * Stores a thumbnail of the page snapshot as the favicon of the bookmark rows of url or
 * originalUrl. The thumbnail is the top of the page at a 70:60 aspect ratio.
 */
public class FaviconUpdaterRunnable implements Runnable {

    private final Context mContext;
    private final String mUrl;
    private final String mOriginalUrl;
    private final Bitmap mSnapshot;

    public FaviconUpdaterRunnable(Context context, String url, String originalUrl, Bitmap snapshot) {
        mContext = context;
        mUrl = url;
        mOriginalUrl = originalUrl;
        mSnapshot = snapshot;
    }

    @Override
    public void run() {
        if (mSnapshot == null || mUrl == null) {
            return;
        }
        int width = mSnapshot.getWidth();
        int height = Math.min(mSnapshot.getHeight(),
                width * Constants.BOOKMARK_THUMBNAIL_HEIGHT_FACTOR / Constants.BOOKMARK_THUMBNAIL_WIDTH_FACTOR);
        float density = mContext.getResources().getDisplayMetrics().density;
        Bitmap thumbnail = Bitmap.createScaledBitmap(Bitmap.createBitmap(mSnapshot, 0, 0, width, height),
                (int) (Constants.BOOKMARK_THUMBNAIL_WIDTH_FACTOR * density),
                (int) (Constants.BOOKMARK_THUMBNAIL_HEIGHT_FACTOR * density), true);
        BookmarksProviderWrapper.updateFavicon(mContext.getContentResolver(), mUrl, mOriginalUrl, thumbnail);
    }
}
