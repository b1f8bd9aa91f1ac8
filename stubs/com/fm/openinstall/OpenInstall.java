/*
 * Stand-in for the OpenInstall SDK entry point (com.fm.openinstall.OpenInstall), which is not served here.
 * The real SDK asks its vendor's server for install data; this one has none: getInstall only keeps the
 * listener and never calls it. A test hands a listener AppData by its own call.
 */
package com.fm.openinstall;

import android.content.Context;

import com.fm.openinstall.listener.AppInstallListener;

public class OpenInstall {

    private static Context context;
    private static AppInstallListener lastListener;

    public static void init(Context ctx) {
        context = ctx;
    }

    public static void getInstall(AppInstallListener listener) {
        lastListener = listener;
    }

    public static Context getContext() {
        return context;
    }

    public static AppInstallListener getLastListener() {
        return lastListener;
    }
}
