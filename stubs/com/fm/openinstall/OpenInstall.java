/*
 * Stand-in for the OpenInstall SDK entry point (com.fm.openinstall.OpenInstall), which is not served here.
 * The real SDK asks its vendor's server for install data; this one has none, so getInstall never calls
 * the listener.
 */
package com.fm.openinstall;

import android.content.Context;

import com.fm.openinstall.listener.AppInstallListener;

public class OpenInstall {

    public static void init(Context context) {
    }

    public static void getInstall(AppInstallListener listener) {
    }
}
