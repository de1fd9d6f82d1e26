package com.ixvoro.browser.events;

/**
 * Receives the download events fired through EventController, on the main thread. data is the
 * DownloadItem concerned.
 */
public interface IDownloadEventsListener {

    void onDownloadEvent(String event, Object data);
}
