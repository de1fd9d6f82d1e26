package com.ixvoro.browser.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide dispatcher of download events ("EVT_DOWNLOAD_ON_START", "EVT_DOWNLOAD_ON_PROGRESS",
 * "EVT_DOWNLOAD_ON_FINISHED"). Events are fired on the main thread by the download items, and a
 * listener may remove itself while one is being delivered.
 */
public final class EventController {

    private static final EventController INSTANCE = new EventController();

    private final List<IDownloadEventsListener> mDownloadListeners = new CopyOnWriteArrayList<IDownloadEventsListener>();

    private EventController() {
    }

    public static EventController getInstance() {
        return INSTANCE;
    }

    public void addDownloadListener(IDownloadEventsListener listener) {
        if (!mDownloadListeners.contains(listener)) {
            mDownloadListeners.add(listener);
        }
    }

    public void removeDownloadListener(IDownloadEventsListener listener) {
        mDownloadListeners.remove(listener);
    }

    public void fireDownloadEvent(String event, Object data) {
        for (IDownloadEventsListener listener : mDownloadListeners) {
            listener.onDownloadEvent(event, data);
        }
    }
}
