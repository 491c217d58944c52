/*
 * Writes debug messages to Logcat under one fixed tag.
 */
package com.pritanor.configtool2.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {

    private static final String TAG = "configtool2";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
