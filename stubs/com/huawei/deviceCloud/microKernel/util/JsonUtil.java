// Stand-in for the Huawei micro-kernel utilities (not served by any registry): reads a JSON file.
package com.huawei.deviceCloud.microKernel.util;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class JsonUtil {
    /** Returns null when the file cannot be read or holds no JSON object. */
    public static JSONObject getJsonFromFile(File file) {
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                return new JSONObject(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
