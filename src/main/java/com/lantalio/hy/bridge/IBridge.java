package com.lantalio.hy.bridge;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.plugin.INativeResponse;

/**
 * Carries messages between native code and the page's WebViewJavascriptBridge.
 */
public interface IBridge {

    /**
     * Takes a message from JS: a call to a plugin, or a reply to a native request.
     */
    void receive(IHyWebView hyView, String json);

    void sendTo(IHyWebView hyView, String handlerName, JSONObject json);

    void sendAll(Project project, String handlerName, JSONObject json);

    void response(IHyWebView hyView, String id, boolean ret, int code, String msg, JSONObject data);

    void requestTo(IHyWebView hyView, String handlerName, INativeResponse response, JSONObject data);

    void sendTo(IHyWebView hyView, String handlerName, JSONObject data, String javascriptCode);

    void requestTo(IHyWebView hyView, String handlerName, INativeResponse response, JSONObject data, String javascriptCode);

    void destory();
}
