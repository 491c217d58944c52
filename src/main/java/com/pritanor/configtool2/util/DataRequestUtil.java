/*
 * Performs blocking HTTP requests and returns the response body as a UTF-8 string, or null after
 * logging any failure. get and post both go through one private request method. A non-null JSON
 * body turns the request into a POST with a JSON content type; without one, the connection's
 * default GET is used.
 */
package com.pritanor.configtool2.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求工具，在后台线程中调用；请求失败时返回null
 */
public class DataRequestUtil {

    /**
     * In milliseconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 5000;

    private static DataRequestUtil instance;

    /**
     * Creates the shared instance lazily; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized DataRequestUtil getInstance() {
        if (instance == null) {
            instance = new DataRequestUtil();
        }
        return instance;
    }

    public String get(String url, Context context) {
        return request(url, null);
    }

    public String post(String url, Context context, String json) {
        return request(url, json);
    }

    private String request(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (json != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(json.getBytes("UTF-8"));
                out.close();
            }
            // getInputStream throws for HTTP error statuses such as 404, so those also reach the
            // catch and give null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.d("request " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
