/*
 * Answers bridge.reinject by loading the bridge script from JsBridgeUtil into the calling view as
 * a javascript: URL, and then replies with a success that carries no data.
 */
package com.lantalio.hy.plugin.bridge;

import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.JsBridgeUtil;

/**
 * 页面丢失WebViewJavascriptBridge时（仍可调用WebViewJavascriptBridgeNative._js2android），重新注入桥接脚本
 */
public class ChangeJsBridgePlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "bridge.reinject")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        // injected before the reply, so the reply reaches the new bridge
        jsResponse.getContextParam().hyView.loadUrl("javascript:" + new JsBridgeUtil().getString());
        // The data is null, so the reply only signals that the call completed.
        jsResponse.success(null);
    }
}
