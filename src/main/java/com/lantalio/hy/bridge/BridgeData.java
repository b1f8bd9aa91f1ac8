/*
 * Static builders for the JSON that native code sends to the page. One is a request naming a JS
 * handler with a callback id; the others are a response to an earlier JS call, keyed by that
 * call's id.
 */
package com.lantalio.hy.bridge;

import com.alibaba.fastjson.JSONObject;

/**
 * Builds the messages native sends to the page. They have the shapes Bridge.receive reads back.
 */
public class BridgeData {

    /**
     * {"handlerName":..,"callbackId":..,"data":..}; null data becomes {}.
     */
    public static JSONObject requestJson(String handlerName, String callbackId, JSONObject data) {
        JSONObject json = new JSONObject();
        json.put("handlerName", handlerName);
        json.put("callbackId", callbackId);
        json.put("data", data == null ? new JSONObject() : data);
        return json;
    }

    /**
     * A success always carries errcode 0 and an empty errmsg.
     */
    public static JSONObject responseSuccess(String id, JSONObject data) {
        return response(id, true, 0, "", data);
    }

    public static JSONObject responseFail(String id, int code, String msg, JSONObject data) {
        return response(id, false, code, msg, data);
    }

    /**
     * Example: responseFail("7", 10004, "bad", null) gives responseId "7" and responseData with
     * ret false, errcode 10004, errmsg "bad" and data null. Unlike requestJson, a null data is
     * stored as is here rather than turned into an empty object.
     */
    private static JSONObject response(String id, boolean ret, int code, String msg, JSONObject data) {
        JSONObject responseData = new JSONObject();
        responseData.put("ret", ret);
        responseData.put("errcode", code);
        responseData.put("errmsg", msg);
        responseData.put("data", data);
        JSONObject json = new JSONObject();
        json.put("responseId", id);
        json.put("responseData", responseData);
        return json;
    }
}
