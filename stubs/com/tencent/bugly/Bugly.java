/*
 * Stand-in for the Bugly crash-report SDK (com.tencent.bugly.Bugly). The real init starts threads and uploads
 * to its vendor's servers; no run here may send traffic off this machine, so init does nothing.
 */
package com.tencent.bugly;

import android.content.Context;

public class Bugly {

    public static void init(Context context, String id, boolean isDebug) {
    }
}
