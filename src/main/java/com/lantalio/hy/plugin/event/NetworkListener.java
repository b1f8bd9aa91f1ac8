/*
 * Broadcast receiver that, on each connectivity change, computes the current network type once and
 * pushes it as a "network.onChange" event to every web view that subscribed through
 * EventListenerPlugin. register must be called with a context before any change is delivered.
 */
package com.lantalio.hy.plugin.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.plugin.network.NetworkType;

/**
 * 监听网络变化，通知添加了"network.onChange"事件的页面（event.addEventListener）
 */
public class NetworkListener extends BroadcastReceiver {

    public static final String EVENT_NAME = "network.onChange";

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // One payload, for example {"networkType":"wifi"}, is built once and sent to all
        // recipients.
        JSONObject data = new JSONObject();
        data.put("networkType", NetworkType.getNetworkType(context));
        for (IHyWebView hyView : EventListenerPlugin.getListeners(EVENT_NAME)) {
            Project project = hyView.getProject();
            // Web views without a project have no bridge to send through and are skipped.
            if (project != null) {
                project.getBridge().sendTo(hyView, EVENT_NAME, data);
            }
        }
    }
}
