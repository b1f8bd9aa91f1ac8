package com.lantalio.core.basectx;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.HyActivityManager;
import com.lantalio.hy.browser.HyWebBaseActivity;
import com.lantalio.hy.util.LogUtil;

/**
 * Fires scheme URLs as VIEW intents inside this app. The app's "&lt;scheme&gt;://hy?url=..." URLs are
 * received by HySchemeRouterActivity, which opens them in a free HyWebActivityNN.
 */
public class SchemeDispatcher {

    private static final String TAG = "SchemeDispatcher";

    public static void sendScheme(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "no activity for " + url);
        }
    }

    /**
     * A hy URL starts a free HyWebActivityNN directly, so its result comes back to the caller with
     * requestCode (the router would receive it otherwise). Other URLs go out as VIEW intents.
     */
    public static void sendSchemeForResult(Activity activity, String url, int requestCode) {
        Uri uri = Uri.parse(url);
        Intent intent;
        if (isHyScheme(uri)) {
            intent = new Intent(activity, getFreeHyWebActivity());
            intent.putExtra("params", url);
            intent.putExtra(HyWebBaseActivity.OPEN_TYPE, HyWebBaseActivity.OPEN_TYPE_DEFAULT);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage(activity.getPackageName());
        }
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "no activity for " + url);
        }
    }

    static boolean isHyScheme(Uri uri) {
        return "hy".equals(uri.getHost())
                && ProjectManager.getInstance().getScheme().equals(uri.getScheme());
    }

    /**
     * First of HyWebActivity01..20 that no open activity uses, else HyWebActivity20 (the same
     * rule as HyActivityManager.startActivity).
     */
    private static Class<?> getFreeHyWebActivity() {
        Class<?> clazz = null;
        for (int i = 1; i <= 20; i++) {
            try {
                clazz = Class.forName(String.format("com.lantalio.hy.browser.activity.HyWebActivity%02d", i));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            boolean used = false;
            for (HyActivityManager.ActivityItem item : HyActivityManager.getInstance().getActivityItems()) {
                if (item.clazz == clazz) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                return clazz;
            }
        }
        return clazz;
    }
}
