package com.lantalio.hy.res;

import android.content.Context;
import android.content.res.AssetManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.res.model.HybridInfo;
import com.lantalio.hy.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers offline packages ("qp") with HybridManager. A package is an assets folder holding
 * manifest.json, {"hybridid":..,"version":..,"timestamp":..,"resources":{absolute url: file}},
 * and the files it names.
 */
public class HyResInitializer {

    private static final String TAG = "HyResInitializer";
    private static final String MANIFEST = "manifest.json";

    private static HyResInitializer instance;
    private static Context context;
    private static String serverUrl;

    private HyResInitializer() {
    }

    public static synchronized HyResInitializer getInstance(Context ctx) {
        if (instance == null) {
            instance = new HyResInitializer();
        }
        context = ctx.getApplicationContext();
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * No update server can be reached here, so this only logs.
     */
    public void sendUpdateRequest() {
        LogUtil.i(TAG, "sendUpdateRequest: no update source, server=" + serverUrl);
    }

    /**
     * Registers the package in the assets folder assetPath. A missing folder or a bad manifest is
     * logged, and nothing is registered.
     */
    public void regiestNewModuleFromAssert(AssetManager am, String assetPath, String moduleName) {
        try {
            JSONObject manifest = JSON.parseObject(read(am.open(assetPath + "/" + MANIFEST)));
            HybridInfo info = manifest.toJavaObject(HybridInfo.class);
            Map<String, String> resources = new HashMap<String, String>();
            JSONObject res = manifest.getJSONObject("resources");
            for (String url : res.keySet()) {
                resources.put(url, assetPath + "/" + res.getString(url));
            }
            HybridManager.getInstance().register(info, resources, am);
            LogUtil.i(TAG, "registered " + moduleName + ": " + info.hybridid + " v" + info.version);
        } catch (Exception e) {
            LogUtil.e(TAG, "cannot register module " + moduleName + " from " + assetPath, e);
        }
    }

    private static String read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
