/*
 * run does the whole transfer on the calling thread and posts onStart, onProgress and the
 * finishing work to the main looper through mHandler. abort, myPause and myResume are meant for
 * other threads. mAborted is volatile and mPause is guarded by this object's lock, and notifyAll
 * wakes a transfer blocked in waitWhilePaused. The item's read length is updated after each chunk
 * and decides whether a later run resumes. finish, reached only when not aborted, moves the item
 * between the download lists.
 */
package com.ixvoro.browser.ui.runnables;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixvoro.browser.controllers.Controller;
import com.ixvoro.browser.model.items.DownloadItem;
import com.ixvoro.browser.providers.DownloadProviderWrapper;
import com.ixvoro.browser.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Downloads an item's URL into Constants.DOWNLOADPATH + its file name. A partial file left by an
 * earlier run (item read length > 0) is continued with a Range request. The item callbacks run on
 * the main thread. myPause blocks the transfer until myResume; abort stops it, and the partial file
 * is removed when the item itself was aborted.
 */
public class DownloadRunnable implements Runnable {

    /**
     * Each read is at most 8 KiB, which also bounds how often progress can change.
     */
    private static final int BUFFER_SIZE = 8192;

    private final DownloadItem mItem;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by abort from another thread and read in the transfer loop without the lock.
     */
    private volatile boolean mAborted = false;
    private boolean mPause = false;

    public DownloadRunnable(DownloadItem item, Context context) {
        mItem = item;
        mContext = context;
    }

    public void abort() {
        mAborted = true;
        // notifyAll needs the monitor. It wakes a paused transfer so that it sees the abort.
        synchronized (this) {
            notifyAll();
        }
    }

    public synchronized boolean getPause() {
        return mPause;
    }

    public synchronized void myPause() {
        mPause = true;
    }

    public synchronized void myResume() {
        mPause = false;
        // Wakes the transfer waiting in waitWhilePaused.
        notifyAll();
    }

    @Override
    public void run() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mItem.onStart();
            }
        });
        File file = new File(Constants.DOWNLOADPATH + mItem.getFileName());
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        String error = null;
        long read = 0;
        long total = -1;
        try {
            file.getParentFile().mkdirs();
            // Resumes only when the item has read bytes and the file exists. It then starts from
            // the file's real length, not the recorded one.
            long offset = mItem.getmReadLength() > 0 && file.exists() ? file.length() : 0;
            connection = (HttpURLConnection) new URL(mItem.getUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            // 416 on a resume: the partial file already holds every byte
            boolean whole = code == 416 && offset > 0;
            if (!whole && code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code);
            }
            // A 200 means the server ignored the Range header and sends the whole file, so writing
            // starts over.
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0;
            }
            long length = connection.getContentLength();
            // Total is the body length plus what the file already held. Example: offset 1000000
            // and Content-Length 3000000 give 4000000, shown as "3.81".
            total = length >= 0 ? offset + length : -1;
            if (total > 0) {
                mItem.setmFileLength(String.format(Locale.US, "%.2f", total / 1048576f));
            }
            in = whole ? new java.io.ByteArrayInputStream(new byte[0]) : connection.getInputStream();
            // Appends only when resuming; otherwise the file is truncated.
            out = new FileOutputStream(file, offset > 0);
            byte[] buffer = new byte[BUFFER_SIZE];
            read = offset;
            int lastProgress = -1;
            int n;
            // The abort flag is checked before each blocking read and again after any pause.
            while (!mAborted && (n = in.read(buffer)) != -1) {
                waitWhilePaused();
                if (mAborted) {
                    break;
                }
                out.write(buffer, 0, n);
                read += n;
                // Saved after each chunk so a later run can resume from here.
                mItem.setmReadLength(read);
                // Example: 2000000 of 4000000 bytes gives 50. Without a known total it stays 0.
                final int progress = total > 0 ? (int) (read * 100 / total) : 0;
                // Posted only on a change and only below 100. Completion reaches the item through
                // onFinished instead.
                if (progress != lastProgress && progress < 100) {
                    lastProgress = progress;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mItem.onProgress(progress);
                        }
                    });
                }
            }
        } catch (IOException e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
        // If the item itself was aborted, the partial file is deleted; otherwise the file stays
        // for a resume. Either way no finish callback is made.
        if (mAborted) {
            if (mItem.isAborted()) {
                file.delete();
            }
            return;
        }
        if (error != null) {
            // A failed transfer deletes the file, including bytes kept from an earlier run.
            file.delete();
        } else if (total <= 0) {
            // With an unknown total the size comes from the bytes read, e.g. 524288 gives "0.50".
            mItem.setmFileLength(String.format(Locale.US, "%.2f", read / 1048576f));
        }
        finish(error);
    }

    private synchronized void waitWhilePaused() {
        // Loops so that a wakeup without myResume, or one caused by abort, is rechecked.
        while (mPause && !mAborted) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait, and the transfer then carries on as if resumed.
                return;
            }
        }
    }

    /**
     * Moves the item out of the unfinished downloads (into the finished ones on success) and
     * reports the end to it.
     */
    private void finish(final String error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread, so the lists are changed there.
                ContentResolver resolver = mContext.getContentResolver();
                DownloadProviderWrapper.deleteUnfinishDownload(resolver, mItem);
                Controller.getInstance().removeDownloadItem(mItem);
                if (error == null) {
                    DownloadProviderWrapper.insertDownload(resolver, mItem);
                    Controller.getInstance().getFinishDownloadList().add(mItem);
                } else {
                    mItem.setErrorMessage(error);
                }
                mItem.onFinished();
            }
        });
    }

    /**
     * A failed close is ignored, so the other stream and the connection still get closed.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with this stream
            }
        }
    }
}
