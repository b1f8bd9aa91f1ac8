/*
 * Stand-in for the OpenInstall SDK entry point (com.fm.openinstall.OpenInstall), which is not served here.
 * init creates the app's OpenInstallClient (the app declares no key, so none is passed); getInstall
 * hands the listener to it. The core stand-in has no server, so the listener is never called.
 */
package com.fm.openinstall;

import android.content.Context;

import com.fm.openinstall.listener.AppInstallListener;

public class OpenInstall {

    private static final long TIMEOUT_MILLIS = 10000;

    private static OpenInstallClient client;

    public static void init(Context context) {
        client = new OpenInstallClient(context, null);
    }

    public static void getInstall(AppInstallListener listener) {
        if (client != null) {
            client.fetchInstallData(listener, TIMEOUT_MILLIS);
        }
    }
}
