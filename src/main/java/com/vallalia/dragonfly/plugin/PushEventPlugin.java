/*
 * Handles the JavaScript message sparrow.attentionAction by checking whether the app may post
 * notifications. When it may not, it opens the system app-details settings screen so the user can
 * turn them on. Nothing is sent back to the page in either case.
 */
package com.vallalia.dragonfly.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;

import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

public class PushEventPlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "sparrow.attentionAction")
    public void receiveJsMsg(JSResponse jsResponse, String arg) {
        ContextParam contextParam = jsResponse.getContextParam();
        Activity mActivity = (Activity) contextParam.hyView.getContext();
        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(mActivity);
        boolean isOpened = mNotificationManagerCompat.areNotificationsEnabled();
        if (!isOpened) {
            Intent mIntent = new Intent();
            mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The settings screen targets the fixed package name com.vallalia.dragonfly, not the
            // running context's package.
            Uri mUri = Uri.fromParts("package", "com.vallalia.dragonfly", null);
            mIntent.setData(mUri);
            mActivity.startActivity(mIntent);
        }
    }
}
