/*
 * Performs one HTTP exchange per call over HttpURLConnection and returns the whole answer body as
 * a string. getContentFromUrl and post both go through request, where a null body means GET and
 * any other body means POST.
 */
package com.ixvoro.browser.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP helpers; call them off the main thread. HttpURLConnection follows the JVM proxy
 * properties.
 */
public class HttpUtil {
    /**
     * In milliseconds. It bounds connecting and, separately, each wait for data, so a slow but
     * steady response can take longer in total.
     */
    private static final int TIMEOUT = 15000;

    public static String getContentFromUrl(String url) throws IOException {
        return request(url, null, null);
    }

    /** POSTs body with the given content type and returns the answer. */
    public static String post(String url, String body, String contentType) throws IOException {
        return request(url, body, contentType);
    }

    private static String request(String url, String body, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            // Every status other than 200 throws, so callers treat answers such as 204 or 304 as
            // failures too.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            // Decoded as UTF-8 whatever charset the response header names.
            return bos.toString("UTF-8");
        } finally {
            // Runs in finally, so the connection is released on a throw as well.
            conn.disconnect();
        }
    }
}
