package com.lantalio.hy.res;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.debug.qp.DevQpManager;
import com.lantalio.hy.env.HyEnvManager;
import com.lantalio.hy.res.model.HybridInfo;
import com.lantalio.hy.util.FileUtil;
import com.lantalio.hy.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers offline packages ("qp") with HybridManager. A package is an assets folder holding
 * manifest.json, {"hybridid":..,"version":..,"timestamp":..,"resources":{absolute url: file}},
 * and the files it names, or a zip file with the same layout.
 * <p>
 * Updates: sendUpdateRequest posts the registered packages to the server URL,
 * {"qps":[{"hybridid":"f_sprrow_hy","version":28,"timestamp":"20180930033534"}]}, and the server
 * answers with the newer ones, {"qps":[{"hybridid":"f_sprrow_hy","version":29,"url":"zip url"}]}.
 */
public class HyResInitializer {

    private static final String TAG = "HyResInitializer";
    private static final String MANIFEST = "manifest.json";
    private static final String CACHE_DIR = "hy_qp_cache";
    private static OkHttpClient okHttpClient = new OkHttpClient();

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
     * Asks the server for newer versions of the registered packages and downloads each into the
     * cache folder; HybridManager then reports it as cached and a shown page of its hybridid is
     * told with the local broadcast QP_UPDATED_TO_CACHE_ACTION. It is served from the next start.
     * Failures are logged and change nothing.
     */
    public void sendUpdateRequest() {
        if (TextUtils.isEmpty(serverUrl)) {
            return;
        }
        JSONArray qps = new JSONArray();
        for (HybridInfo info : HybridManager.getInstance().getHybridInfos()) {
            qps.add(info.toJsonObj());
        }
        JSONObject body = new JSONObject();
        body.put("qps", qps);
        Request request;
        try {
            request = new Request.Builder().url(serverUrl)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toJSONString())).build();
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "bad server url " + serverUrl, e);
            return;
        }
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, "update request failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    JSONArray answer = JSON.parseObject(response.body().string()).getJSONArray("qps");
                    for (int i = 0; i < answer.size(); i++) {
                        download(answer.getJSONObject(i));
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "update failed", e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void download(JSONObject qp) throws Exception {
        File dir = new File(context.getFilesDir(), CACHE_DIR);
        String name = qp.getString("hybridid") + "_" + qp.getString("version") + ".zip";
        File part = new File(dir, name + ".part");
        HybridInfo info;
        Response response = okHttpClient.newCall(new Request.Builder().url(qp.getString("url")).build()).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + qp.getString("url"));
            }
            FileUtil.getInstance().writeFileThrowException(response.body().byteStream(), dir.getPath(), part.getName());
            ZipFile zip = new ZipFile(part);
            try {
                info = readManifest(zip).toJavaObject(HybridInfo.class);
            } finally {
                zip.close();
            }
            if (!part.renameTo(new File(dir, name))) {
                throw new IOException("cannot write " + name);
            }
        } finally {
            part.delete();
            response.close();
        }
        HybridManager.getInstance().putCacheHybridInfo(info);
        Intent intent = new Intent("QP_UPDATED_TO_CACHE_ACTION");
        intent.putExtra("QP_UPDATED_TO_CACHE_HYBRID_KEY", info.hybridid);
        intent.putExtra("QP_UPDATED_TO_CACHE_DATA_KEY", JSON.toJSONString(info));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Registers the package in the assets folder assetPath. A missing folder or a bad manifest is
     * logged, and nothing is registered. A cached update of a higher version is served in its
     * place; in an env that is not release a dev package is served in place of both, and the
     * WebView cache is cleared once when the debug settings ask for it.
     */
    public void regiestNewModuleFromAssert(AssetManager am, String assetPath, String moduleName) {
        try {
            JSONObject manifest = JSON.parseObject(read(am.open(assetPath + "/" + MANIFEST)));
            HybridInfo info = manifest.toJavaObject(HybridInfo.class);
            HybridManager.getInstance().register(info, resources(manifest, assetPath + "/"), am, null);
            LogUtil.i(TAG, "registered " + moduleName + ": " + info.hybridid + " v" + info.version);
        } catch (Exception e) {
            LogUtil.e(TAG, "cannot register module " + moduleName + " from " + assetPath, e);
        }
        registerZips(new File(context.getFilesDir(), CACHE_DIR), false);
        if (!HyEnvManager.getInstance().getHyEnv().isRelease()) {
            registerZips(DevQpManager.getDevQpDir(), true);
            if (DebugSettingHelper.isClearCache()) {
                new WebView(context).clearCache(true);
                DebugSettingHelper.setClearCache(false);
                DebugSettingHelper.settings.put(DebugSettingHelper.CLEARCACHE, "false");
                DebugSettingHelper.saveData();
            }
        }
    }

    /**
     * Registers each package zip in dir: always when dev, else when its version is higher than the
     * one served for its hybridid.
     */
    private static void registerZips(File dir, boolean dev) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                ZipFile zip = new ZipFile(file);
                JSONObject manifest = readManifest(zip);
                HybridInfo info = manifest.toJavaObject(HybridInfo.class);
                HybridInfo served = HybridManager.getInstance().getHybridInfoById(info.hybridid);
                if (dev || served == null || info.version > served.version) {
                    HybridManager.getInstance().register(info, resources(manifest, ""), null, zip);
                    LogUtil.i(TAG, "registered " + file + ": " + info.hybridid + " v" + info.version);
                } else {
                    zip.close();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "cannot register package " + file, e);
            }
        }
    }

    private static JSONObject readManifest(ZipFile zip) throws Exception {
        ZipEntry entry = zip.getEntry(MANIFEST);
        if (entry == null) {
            throw new FileNotFoundException(MANIFEST + " in " + zip.getName());
        }
        return JSON.parseObject(read(zip.getInputStream(entry)));
    }

    /** The manifest's url -> file map, each file with prefix in front. */
    private static Map<String, String> resources(JSONObject manifest, String prefix) {
        Map<String, String> resources = new HashMap<String, String>();
        JSONObject res = manifest.getJSONObject("resources");
        for (String url : res.keySet()) {
            resources.put(url, prefix + res.getString(url));
        }
        return resources;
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
