/*
 * Helpers for checking permissions and decoding hex.
 */
package com.pritanor.configtool2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 通用工具
 */
public class Utils {

    /**
     * 是否已授予全部权限
     */
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission that is not granted; an empty array gives true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 十六进制字符串转字节数组
     */
    public static byte[] toByteArray(String hex) {
        // Two hex digits make one byte, so "0aff" gives {0x0a, (byte) 0xff}; a trailing odd digit
        // is dropped, and a pair like "zz" throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
