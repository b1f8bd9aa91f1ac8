package com.vallalia.dragonfly.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's flags in one SharedPreferences file.
 */
public class SpUtils {

    private static final String SP_NAME = "dragonfly_config";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * False when the key was never written.
     */
    public static boolean getBoolean(Context context, String key) {
        return getSp(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getSp(context).edit().putBoolean(key, value).apply();
    }
}
