/*
 * Starts a VIEW intent for a URL string, either plainly or for a result. A URL that no activity
 * can handle is only logged, so the caller gets no sign that nothing opened.
 */
package com.lantalio.core.basectx;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lantalio.hy.util.LogUtil;

/**
 * Fires scheme URLs as VIEW intents inside this app. The app's "&lt;scheme&gt;://hy?url=..." URLs are
 * received by HySchemeRouterActivity, which opens them in a free HyWebActivityNN.
 */
public class SchemeDispatcher {

    private static final String TAG = "SchemeDispatcher";

    public static void sendScheme(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Setting the package keeps the intent inside this app, so another app that handles the
        // same scheme is never picked.
        intent.setPackage(context.getPackageName());
        // A context that is not an Activity has no task to start into, so NEW_TASK is needed or
        // Android rejects the start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "no activity for " + url);
        }
    }

    public static void sendSchemeForResult(Activity activity, String url, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK is left out here because starting for a result in a new task cuts the result
        // link back to the calling activity.
        intent.setPackage(activity.getPackageName());
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "no activity for " + url);
        }
    }
}
