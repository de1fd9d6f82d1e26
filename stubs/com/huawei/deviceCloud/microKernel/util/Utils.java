// Stand-in for the Huawei micro-kernel utilities (not served by any registry): plugin manifest and network state.
package com.huawei.deviceCloud.microKernel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
    /** Main attributes of META-INF/MANIFEST.MF in the zip stream; empty if there is none. */
    public static Map<String, String> getManifest(InputStream in) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        ZipInputStream zin = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zin.getNextEntry()) != null) {
            if ("META-INF/MANIFEST.MF".equalsIgnoreCase(entry.getName())) {
                for (Map.Entry<Object, Object> e
                        : new Manifest(zin).getMainAttributes().entrySet()) {
                    map.put(e.getKey().toString(), (String) e.getValue());
                }
                break;
            }
        }
        return map;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
