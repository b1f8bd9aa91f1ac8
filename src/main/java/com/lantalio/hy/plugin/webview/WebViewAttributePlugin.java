/*
 * Answers the JS handler "webview.getAttribute" with six fields of the calling page's
 * HyWebViewInfo as one JSON object; the plugin keeps no state, so its create and destroy hooks do
 * nothing.
 */
package com.lantalio.hy.plugin.webview;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

/**
 * 返回调用页面的属性（HyWebViewInfo）
 */
public class WebViewAttributePlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "webview.getAttribute")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        // The info comes from the view that sent this call, reached through the response's context
        // param, so each page gets its own attributes.
        HyWebViewInfo info = jsResponse.getContextParam().hyView.getHyWebViewInfo();
        JSONObject result = new JSONObject();
        result.put("url", info.getUrl());
        result.put("name", info.getName());
        result.put("navibarType", info.getNavibarType());
        result.put("hybridId", info.getHybridId());
        result.put("animate", info.getAnimate());
        result.put("orientation", info.getOrientation());
        jsResponse.success(result);
    }
}
