/*
 * Logs a throwable at error level under the tag "QLog" with an empty message.
 */
package com.lantalio.tools.log;

import android.util.Log;

public class QLog {
    private static final String TAG = "QLog";

    public static void e(Throwable tr) {
        Log.e(TAG, "", tr);
    }
}
