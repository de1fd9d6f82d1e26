package com.ixvoro.browser.providers;

import android.net.Uri;

import com.ixvoro.browser.utils.Constants;

/**
 * Contract of the bookmarks table as the provider reports it (type ".../weave"). Row URIs are
 * CONTENT_URI plus the row id.
 */
public interface WeaveColumns {

    Uri CONTENT_URI = Constants.BOOKMARKS_URI;
}
