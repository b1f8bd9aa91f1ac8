/*
 * Answers the JavaScript call "native.getDeviceInfo" with a JSON object. It holds the device
 * model, the OS release, and the host app's version name and code. When the request data contains
 * a hybridId, it also holds that hybrid package's version and info from HybridManager. Any
 * exception while building the object is reported through response.error with code 10005, and then
 * success is not sent. onCreate and onDestory do nothing.
 */
package com.lantalio.hy.browserfree.plugin.deviceinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.res.HybridManager;
import com.lantalio.hy.res.model.HybridInfo;
import com.lantalio.hy.util.LogUtil;

/**
 * 返回用户手机信息，供js获取
 *
 */
public class DeviceInfoPlugin implements HyPlugin {

    /**
     * The tag is HyPlugin's class name, so log entries appear under the interface name rather than
     * this class.
     */
    private static final String TAG = HyPlugin.class.getName();

    @Override
    @PluginAnnotation(name = "native.getDeviceInfo")
    public void receiveJsMsg(final JSResponse response, final String handlerName) {
        JSONObject info = new JSONObject();

        try {
            info.put("model", Build.MODEL);//手机型号
            info.put("osVersion", Build.VERSION.RELEASE);//系统版本
            info.put("versionName", getVersionName(response.getContextParam().hyView.getContext()));//用户应用版本名
            info.put("versionCode", getVersionCode(response.getContextParam().hyView.getContext()));//用户应用版本号
            // If the request carries no data object, the containsKey call below throws, and that
            // is reported as error 10005.
            JSONObject data = response.getContextParam().data;
            // Both keys are added only when hybridId is present. For an id HybridManager does not
            // know, qpVersion stays "" and qpInfo stays an empty object.
            String qpVersion = "";
            JSONObject qpInfo = new JSONObject();
            if (data.containsKey("hybridId")) {
                HybridInfo hybridInfo = HybridManager.getInstance().getHybridInfoById(data.getString("hybridId"));
                if (hybridInfo != null) {
                    qpVersion += hybridInfo.version;
                    qpInfo = hybridInfo.toJsonObj();
                }
                info.put("qpVersion", qpVersion);
                info.put("qpInfo", qpInfo);
            }
        } catch (Exception e) {
            response.error(10005, "数据获取失败", null);
            LogUtil.e(TAG, "获取信息失败", e);
            // The early return keeps success from being sent after an error was already reported.
            return;
        }
        response.success(info);


    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    /**
     * 返回版本号
     *
     * @param context
     * @return
     */
    private String getVersionName(Context context) {
        // When the package lookup throws NameNotFoundException, the stack trace is printed and the
        // initial "" is returned.
        String versionName = "";

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 返回code
     *
     * @param context
     * @return
     */
    private int getVersionCode(Context context) {
        // This falls back to 0 when the package lookup fails, in the same way getVersionName falls
        // back to "".
        int versionCode = 0;

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
