/*
 * Serves network.getType and the shared getNetworkType helper, which NetworkListener also calls.
 * The helper checks connectivity first, then maps the active network's type to one of four
 * strings.
 */
package com.lantalio.hy.plugin.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.NetworkUtil;

/**
 * 返回当前网络类型：wifi、mobile、unknown，未联网为none
 */
public class NetworkType implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "network.getType")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        JSONObject result = new JSONObject();
        // The reply looks like {"networkType":"mobile"}.
        result.put("networkType", getNetworkType(jsResponse.getContextParam().hyView.getContext()));
        jsResponse.success(result);
    }

    public static String getNetworkType(Context context) {
        // When there is no connection, the helper returns "none" before the active network is
        // read.
        if (!NetworkUtil.isConnected(context)) {
            return "none";
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only Wi-Fi and mobile get their own names; Ethernet, Bluetooth, VPN and other types all
        // report "unknown".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                return "unknown";
        }
    }
}
