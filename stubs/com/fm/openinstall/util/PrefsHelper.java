/*
 * Stand-in for the OpenInstall SDK's preference helper (com.fm.openinstall.util.PrefsHelper): reads a boolean
 * from the SDK's own SharedPreferences file.
 */
package com.fm.openinstall.util;

import android.content.Context;

public class PrefsHelper {

    private static final String PREFS_NAME = "openinstall";

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }
}
