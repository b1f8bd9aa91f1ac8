package com.lantalio.qav.uelog;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps QAVLog's records in the SharedPreferences named by the owner.
 */
public class Storage {

    private final SharedPreferences sp;

    private Storage(SharedPreferences sp) {
        this.sp = sp;
    }

    public static Storage newStorage(Context context, String owner) {
        return new Storage(context.getSharedPreferences(owner, Context.MODE_PRIVATE));
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    /**
     * Adds value to the end of the string stored under key.
     */
    public void append(String key, String value) {
        sp.edit().putString(key, sp.getString(key, "") + value).apply();
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void clean() {
        sp.edit().clear().apply();
    }
}
