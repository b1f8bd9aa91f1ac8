/*
 * Answers native.getAppInfo with the package name, version name and version code of the app that
 * owns the calling web view's Context, as read from PackageManager.
 */
package com.lantalio.hy.plugin.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.LogUtil;

/**
 * 返回宿主应用的包名和版本
 */
public class Appinfo implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "native.getAppInfo")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        Context context = jsResponse.getContextParam().hyView.getContext();
        try {
            // The app's own package is looked up with no flags. NameNotFoundException is turned
            // into error reply 10005 here, so it never reaches the caller's exception handling.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject info = new JSONObject();
            info.put("packageName", pi.packageName);
            info.put("versionName", pi.versionName);
            // The int versionCode field is put into the JSON as a number.
            info.put("versionCode", pi.versionCode);
            jsResponse.success(info);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(e);
            jsResponse.error(10005, "数据获取失败", null);
        }
    }
}
