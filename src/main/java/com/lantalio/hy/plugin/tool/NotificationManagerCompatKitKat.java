/*
 * Reports whether the app may post notifications, asking the support library's
 * NotificationManagerCompat with the given context.
 */
package com.lantalio.hy.plugin.tool;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * API 19-23 上判断通知是否开启
 */
public class NotificationManagerCompatKitKat {

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
