/*
 * Answers qp.getInfo for an offline package id. The reply holds that package's info as qpInfo and,
 * when a new version is cached but not yet active, that version as cacheQpInfo. An empty or
 * unknown id replies 10004.
 */
package com.lantalio.hy.plugin.qp;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.res.HybridManager;
import com.lantalio.hy.res.model.HybridInfo;

/**
 * 返回离线包信息，以及已缓存（未生效）的新版本信息，{"hybridId":"..."}
 */
public class QPHandlerPlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "qp.getInfo")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        String hybridId = jsResponse.getContextParam().data.getString("hybridId");
        // The lookup is skipped for an empty id, so both an empty id and an unknown id reach the
        // same null check.
        HybridInfo info = TextUtils.isEmpty(hybridId) ? null : HybridManager.getInstance().getHybridInfoById(hybridId);
        if (info == null) {
            jsResponse.error(10004, "参数错误", null);
            return;
        }
        JSONObject result = new JSONObject();
        result.put("qpInfo", info.toJsonObj());
        HybridInfo cacheInfo = HybridManager.getInstance().getCacheHybridInfo(hybridId);
        // When nothing is cached, cacheQpInfo is left out of the reply rather than sent as null.
        if (cacheInfo != null) {
            result.put("cacheQpInfo", cacheInfo.toJsonObj());
        }
        jsResponse.success(result);
    }
}
