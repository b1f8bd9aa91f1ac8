/*
 * Wraps a ContextParam so a plugin answers its call through the same bridge, view and callback id
 * that the call arrived with. success sends code 0 and an empty message; error sends the given
 * code and message.
 */
package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;

/**
 * Answers one JS call through the bridge it came from.
 */
public class JSResponse {

    private ContextParam contextParam;

    public JSResponse(ContextParam contextParam) {
        this.contextParam = contextParam;
    }

    public ContextParam getContextParam() {
        return contextParam;
    }

    public void success(JSONObject data) {
        contextParam.bridge.response(contextParam.hyView, contextParam.id, true, 0, "", data);
    }

    public void error(int code, String msg, JSONObject data) {
        contextParam.bridge.response(contextParam.hyView, contextParam.id, false, code, msg, data);
    }
}
