/*
 * Answers native.checkInstalledApp by asking PackageManager for the package named in the call's
 * data, and replies with a success whose installed field is true or false.
 */
package com.lantalio.hy.plugin.appinfo;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

/**
 * 检查指定包名的应用是否已安装，{"packageName":"..."}
 */
public class CheckInstalledApp implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "native.checkInstalledApp")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        // A missing or empty packageName is rejected with error 10004 before any lookup.
        String packageName = jsResponse.getContextParam().data.getString("packageName");
        if (TextUtils.isEmpty(packageName)) {
            jsResponse.error(10004, "参数错误", null);
            return;
        }
        // Starts true and becomes false only when getPackageInfo throws NameNotFoundException. A
        // package that is not installed, for example com.example.app, therefore gets a success
        // reply with installed false, not an error.
        boolean installed = true;
        try {
            jsResponse.getContextParam().hyView.getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        JSONObject result = new JSONObject();
        result.put("installed", installed);
        jsResponse.success(result);
    }
}
