/*
 * Builds one pooled Apache HttpClient per instance, with 20-second connect and socket timeouts,
 * and runs requests on it.
 */
package com.ixvoro.browser.net;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import java.io.IOException;

/**
 * Apache HttpClient used by the app downloader. useSystemProperties() makes it honour
 * http.proxyHost/http.proxyPort.
 */
public class MyHttpClient {
    private static final int TIMEOUT = 20000;

    private final CloseableHttpClient mClient;

    public MyHttpClient() {
        RegistryBuilder<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory());
        try {
            registry.register("https", SSLConnectionSocketFactory.getSystemSocketFactory());
        } catch (LinkageError e) {
            // the Android runtime's own org.apache.http.conn.ssl classes shadow HttpClient's: http only
        }
        // The pool reuses connections across executeHttpRequest calls. Only registered schemes can
        // be opened, so when "https" was not registered, an https request fails.
        mClient = HttpClientBuilder.create().useSystemProperties()
                .setConnectionManager(new PoolingHttpClientConnectionManager(registry.build()))
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT).setSocketTimeout(TIMEOUT).build())
                .build();
    }

    /**
     * The caller owns the response and must consume or close its entity so that the connection
     * returns to the pool.
     */
    public HttpResponse executeHttpRequest(HttpRequestBase request) throws IOException {
        return mClient.execute(request);
    }
}
