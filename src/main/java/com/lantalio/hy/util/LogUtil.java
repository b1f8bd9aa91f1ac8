package com.lantalio.hy.util;

import android.util.Log;

import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.debug.fragment.DebugInfoActivity;
import com.lantalio.hy.env.HyEnvManager;

/**
 * Logging for the hybrid framework; null tags and messages are accepted (catch blocks pass
 * e.getMessage()). Where the env is not release and the debug setting print_log is on, each line is
 * also kept for the debug log screen (DebugInfoActivity type 0).
 */
public class LogUtil {

    private static final String DEFAULT_TAG = "HyLog";

    public static void i(String tag, String msg) {
        Log.i(tag(tag), String.valueOf(msg));
        keep(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag(tag), String.valueOf(msg));
        keep(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag(tag), String.valueOf(msg));
        keep(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag(tag), String.valueOf(msg), tr);
        keep(tag, msg + " " + Log.getStackTraceString(tr));
    }

    public static void e(Throwable tr) {
        Log.e(DEFAULT_TAG, tr == null ? "null" : String.valueOf(tr.getMessage()), tr);
    }

    private static void keep(String tag, String msg) {
        if (!HyEnvManager.getInstance().getHyEnv().isRelease() && DebugSettingHelper.isPrintLog()) {
            DebugInfoActivity.addInfo(DebugInfoActivity.TYPE_LOG, tag(tag) + ": " + msg);
        }
    }

    private static String tag(String tag) {
        return tag == null ? DEFAULT_TAG : tag;
    }
}
