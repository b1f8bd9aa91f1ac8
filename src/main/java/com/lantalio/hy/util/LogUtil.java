package com.lantalio.hy.util;

import android.util.Log;

/**
 * Logging for the hybrid framework; null tags and messages are accepted (catch blocks pass
 * e.getMessage()).
 */
public class LogUtil {

    private static final String DEFAULT_TAG = "HyLog";

    public static void i(String tag, String msg) {
        Log.i(tag(tag), String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag(tag), String.valueOf(msg), tr);
    }

    public static void e(Throwable tr) {
        Log.e(DEFAULT_TAG, tr == null ? "null" : String.valueOf(tr.getMessage()), tr);
    }

    private static String tag(String tag) {
        return tag == null ? DEFAULT_TAG : tag;
    }
}
