package com.lantalio.hy.browser.plugin.webview;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.LogUtil;

/**
 * Title bar calls from JS. navigator.refresh passes the CQ payload as it is; the navigation.*
 * calls pass {"id": callbackId, "data": payload}. display and displayStatus are answered by the
 * page (HyView) under that id.
 */
public class HeaderPlugin implements HyPlugin {

    private static final String TAG = "HeaderPlugin";

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestory() {
    }

    @Override
    @PluginAnnotation(name = "navigation.refresh | navigator.refresh | navigation.display | navigation.displayStatus")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        ContextParam contextParam = jsResponse.getContextParam();
        try {
            if ("navigator.refresh".equals(handlerName)) {
                contextParam.hyView.getPluginHandler().receive(handlerName, contextParam.data);
            } else {
                JSONObject wrapped = new JSONObject();
                wrapped.put("id", contextParam.id);
                wrapped.put("data", contextParam.data);
                contextParam.hyView.getPluginHandler().receive(handlerName, wrapped);
            }
            if ("navigation.refresh".equals(handlerName) || "navigator.refresh".equals(handlerName)) {
                jsResponse.success(null);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            jsResponse.error(10004, String.valueOf(e.getMessage()), null);
        }
    }
}
