/*
 * Answers the JS handler hy.getInfo with one success reply. The reply holds the platform's version
 * name and code, plus the host environment's scheme, version name and version code.
 */
package com.lantalio.hy.plugin;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.env.HyEnvManager;
import com.lantalio.hy.env.IHyEnv;
import com.lantalio.hy.platformbase.HyPlatformInfo;

/**
 * 返回框架自身的信息：平台版本，以及宿主env的scheme和版本
 */
public class HyInfoPlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "hy.getInfo")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        // getHyEnv never returns null, so before the host sets an environment, the default
        // environment's values are reported.
        IHyEnv env = HyEnvManager.getInstance().getHyEnv();
        JSONObject info = new JSONObject();
        info.put("hyVersionName", HyPlatformInfo.hyPlatformVersionName());
        info.put("hyVersionCode", HyPlatformInfo.hyPlatformVersionCoce());
        info.put("scheme", env.getScheme());
        info.put("versionName", env.getVersionName());
        info.put("versionCode", env.getVersionCode());
        jsResponse.success(info);
    }
}
