package com.vallalia.dragonfly.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.lantalio.hy.res.model.CommonParam;
import com.lantalio.hy.util.LogUtil;

import java.util.UUID;

/**
 * Device and app ids the app reports: the unique id (gid), kept in preferences once made, the
 * version (vid), the package (pid) and the Android ID.
 */
public class QEnvironment {

    private static final String SP_NAME = "dragonfly_env";
    private static final String KEY_UNIQUE_ID = "unique_id";

    /**
     * Never null: gid is the unique id, vid the app's version name, pid its package.
     */
    public static CommonParam getCommonParam(Context context) {
        CommonParam param = new CommonParam();
        param.gid = getUniqueId(context);
        param.vid = getVersionName(context);
        param.pid = context.getPackageName();
        return param;
    }

    /**
     * A random id made on first use and kept in preferences, so it stays the same across starts.
     */
    public static synchronized String getUniqueId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String uniqueId = sp.getString(KEY_UNIQUE_ID, null);
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            sp.edit().putString(KEY_UNIQUE_ID, uniqueId).apply();
        }
        return uniqueId;
    }

    public static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e("QEnvironment", e.getMessage());
            return "";
        }
    }
}
