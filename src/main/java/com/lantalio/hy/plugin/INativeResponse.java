package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;

/**
 * Waits for the page's reply to a native request (IBridge.requestTo).
 */
public interface INativeResponse {

    /**
     * Called when the request is sent.
     */
    void start();

    /**
     * Called with the reply's responseData, at most once.
     */
    void receive(JSONObject responseData);
}
