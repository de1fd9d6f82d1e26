/*
 * Robolectric shadow for WebIconDatabase. Its getInstance returns one shared object whose listed
 * methods have empty bodies, so icon-database calls made by the app do nothing.
 */
package com.ixvoro.browser;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host stand-in: Robolectric has no WebView provider, so the device's icon database is a no-op here. */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {

    /**
     * Created once and returned by each getInstance call.
     */
    private static final WebIconDatabase INSTANCE = new WebIconDatabase() {
        public void open(String path) { }
        public void close() { }
        public void removeAllIcons() { }
        public void requestIconForPageUrl(String url, IconListener listener) { }
        public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
        public void retainIconForPageUrl(String url) { }
        public void releaseIconForPageUrl(String url) { }
    };

    /**
     * Takes the place of the framework's static getInstance while this shadow is active.
     */
    @Implementation
    protected static WebIconDatabase getInstance() {
        return INSTANCE;
    }
}
