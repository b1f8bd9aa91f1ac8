/*
 * Stand-in for the Bugly crash-report SDK (com.tencent.bugly.Bugly). The real init starts threads and uploads
 * to its vendor's servers; no run here may send traffic off this machine, so this only records the call.
 */
package com.tencent.bugly;

import android.content.Context;

public class Bugly {

    private static String appId;

    public static void init(Context context, String id, boolean isDebug) {
        appId = id;
    }

    public static String getAppId() {
        return appId;
    }
}
