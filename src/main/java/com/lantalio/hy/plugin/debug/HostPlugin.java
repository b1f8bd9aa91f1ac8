package com.lantalio.hy.plugin.debug;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

import java.util.HashMap;
import java.util.Map;

/**
 * The debug host mapping (DebugSettingHelper's hosts, used by DebugDefaultFilter) for pages of a
 * non-release build. debug.getHosts answers {"hostOpen":bool,"hosts":{host:ip}}; debug.setHost
 * with {"host":..,"ip":..} maps the host (an empty ip removes it) and saves hy_host.txt.
 */
public class HostPlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @PluginAnnotation(name = "debug.getHosts|debug.setHost")
    @Override
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        if ("debug.getHosts".equals(handlerName)) {
            JSONObject json = new JSONObject();
            json.put("hostOpen", DebugSettingHelper.isHostOpen());
            json.put("hosts", new JSONObject(new HashMap<String, Object>(DebugSettingHelper.hostMap)));
            jsResponse.success(json);
        } else if ("debug.setHost".equals(handlerName)) {
            JSONObject data = jsResponse.getContextParam().data;
            String host = data == null ? null : data.getString("host");
            if (TextUtils.isEmpty(host)) {
                jsResponse.error(10004, "参数错误", null);
                return;
            }
            String ip = data.getString("ip");
            // A new map replaces the old one, as save() does, since DebugDefaultFilter reads it on
            // the WebView's thread.
            Map<String, String> hosts = new HashMap<String, String>(DebugSettingHelper.hostMap);
            if (TextUtils.isEmpty(ip)) {
                hosts.remove(host);
            } else {
                hosts.put(host, ip);
            }
            DebugSettingHelper.hostMap = hosts;
            DebugSettingHelper.saveData();
            JSONObject json = new JSONObject();
            json.put("host", host);
            json.put("ip", DebugSettingHelper.getHostIP(host));
            jsResponse.success(json);
        }
    }
}
