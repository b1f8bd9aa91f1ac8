/*
 * Fills a HyWebViewInfo from a hierarchical URL's query parameters or from a JSON string. Both
 * inputs are turned into a JSONObject and passed to apply, which copies only the keys present and
 * then sets a hybrid id. parseNotLoadingHasRes reads the url already on the info, so it does
 * nothing until a url has been set.
 */
package com.lantalio.hy.util;

import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.res.HybridManager;

/**
 * Fills a HyWebViewInfo from the hy scheme URL's query ("&lt;scheme&gt;://hy?url=...&type=...") or
 * from the same keys in an open-page JSON object.
 */
public class WebViewAttributeParseUtil {

    /**
     * After apply, this is the hybrid id whenever neither the hybridid key nor the url yields one,
     * so the id is never left empty.
     */
    private static final String NO_HYBRID_ID = "HybridId";

    public static void parseHyScheme(HyWebViewInfo info, String schemeUrl) {
        if (info == null || TextUtils.isEmpty(schemeUrl)) {
            return;
        }
        Uri uri;
        try {
            uri = Uri.parse(schemeUrl);
            // An opaque URI such as "mailto:x" has no query that Uri can read, so it is left
            // unparsed.
            if (uri.isOpaque()) {
                return;
            }
        } catch (Exception e) {
            LogUtil.e(e);
            return;
        }
        JSONObject json = new JSONObject();
        // Each name keeps only its first value, already decoded, so every value put here is a
        // string.
        for (String key : uri.getQueryParameterNames()) {
            json.put(key, uri.getQueryParameter(key));
        }
        apply(info, json);
    }

    public static void parseWebViewAttributeJson(HyWebViewInfo info, String json) {
        if (info == null || TextUtils.isEmpty(json)) {
            return;
        }
        // Malformed JSON is logged and leaves the info unchanged.
        try {
            apply(info, JSON.parseObject(json));
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * A page the offline packages serve shows no loading view.
     */
    public static void parseNotLoadingHasRes(HyWebViewInfo info) {
        if (info == null || TextUtils.isEmpty(info.getUrl())) {
            return;
        }
        // A non-empty id means a package covers the URL. Otherwise showLoading keeps its current
        // value rather than being set to true.
        if (!TextUtils.isEmpty(HybridManager.getInstance().getHybrididByUrl(info.getUrl()))) {
            info.setShowLoading(false);
        }
    }

    private static void apply(HyWebViewInfo info, JSONObject json) {
        if (json == null) {
            return;
        }
        // Absent keys keep the info's current values, so calling both parsers on one info layers
        // them. A key present with a null value does set null.
        if (json.containsKey("url")) {
            info.setUrl(json.getString("url"));
        }
        if (json.containsKey("type")) {
            info.setNavibarType(json.getString("type"));
        }
        if (json.containsKey("orientation")) {
            info.setOrientation(json.getString("orientation"));
        }
        if (json.containsKey("name")) {
            info.setName(json.getString("name"));
        }
        if (json.containsKey("animate")) {
            info.setAnimate(json.getString("animate"));
        }
        // navigation, postData and data may hold nested JSON, which string() turns back into text,
        // while the other keys are read with getString.
        if (json.containsKey("navigation")) {
            info.setNavigation(string(json.get("navigation")));
        }
        if (json.containsKey("rmenu")) {
            info.setRmenu(json.getString("rmenu"));
        }
        if (json.containsKey("mixedMode")) {
            info.setMixedMode(json.getString("mixedMode"));
        }
        if (json.containsKey("method")) {
            info.setMethod(json.getString("method"));
        }
        if (json.containsKey("postData")) {
            info.setPostData(string(json.get("postData")));
        }
        if (json.containsKey("data")) {
            info.setInitData(string(json.get("data")));
        }
        if (json.containsKey("loadview")) {
            info.setLoadViewModule(json.getString("loadview"));
        }
        if (json.containsKey("loadingAlpha")) {
            info.setLoadingViewAlpha(json.getString("loadingAlpha"));
        }
        // the package id: the explicit key, else the inner url's hybridid or its package
        String hybridId = json.getString("hybridid");
        // An explicit hybridid overrides whatever the url gives. The url used is the info's
        // current one, which may come from an earlier call if this JSON had no "url" key.
        if (TextUtils.isEmpty(hybridId)) {
            hybridId = URLHelper.getHybridId(info.getUrl());
        }
        info.setHybridId(TextUtils.isEmpty(hybridId) ? NO_HYBRID_ID : hybridId);
    }

    /**
     * Null stays null rather than becoming the text "null", a string is returned unquoted ("a",
     * not "\"a\""), and an object such as {"k":1} becomes its JSON text.
     */
    private static String string(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof String ? (String) value : JSON.toJSONString(value);
    }
}
