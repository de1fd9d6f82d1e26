package com.ixvoro.browser.utils;

import android.os.Build;

public class PullXmlUtil {

    /** ROM build identifier for the log header. */
    public static String getRomBuild() {
        return Build.DISPLAY == null ? "" : Build.DISPLAY;
    }
}
