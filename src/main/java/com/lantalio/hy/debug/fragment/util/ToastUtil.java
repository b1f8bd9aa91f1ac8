/*
 * Both public methods route to show. show drops the request for a null context; otherwise it shows
 * the toast at once on the main thread, or posts it there from any other thread.
 */
package com.lantalio.hy.debug.fragment.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts that may be asked for from any thread: they are shown on the main looper.
 */
public class ToastUtil {

    public static void toastSth(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    public static void toastSthShort(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    private static void show(final Context context, final String msg, final int duration) {
        if (context == null) {
            return;
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), msg, duration).show();
            }
        };
        // From a background thread the toast is posted, so it appears after the caller has
        // returned.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
