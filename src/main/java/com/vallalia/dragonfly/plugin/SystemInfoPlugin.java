/*
 * Answers the JavaScript message sparrow.systemID with a JSON object of device and install
 * identifiers. The values come from QEnvironment for the web view's context and are returned
 * through jsResponse.success, so the page receives them as a successful callback.
 */
package com.vallalia.dragonfly.plugin;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.res.model.CommonParam;
import com.vallalia.dragonfly.base.QEnvironment;

public class SystemInfoPlugin implements HyPlugin{
    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "sparrow.systemID")
    public void receiveJsMsg(JSResponse jsResponse, String arg) {
        ContextParam contextParam = jsResponse.getContextParam();
        CommonParam commonParam = QEnvironment.getCommonParam(contextParam.hyView.getContext());
        JSONObject json = new JSONObject();
        json.put("gid", commonParam.gid);
        // uid is always sent as an empty string, so the page gets the key but no value.
        json.put("uid", "");
        json.put("vid", commonParam.vid);
        json.put("pid", commonParam.pid);
        json.put("androidId", QEnvironment.getAndroidID(contextParam.hyView.getContext()));
        jsResponse.success(json);
    }
}
