/*
 * Handles the JavaScript message sparrow.safariOpen by opening the page's openUrl in an outside
 * browser. The handler reads the URL from the message's context data and passes it on only when
 * its scheme is http or https. It then starts a browsable VIEW intent from the activity that hosts
 * the web view.
 */
package com.vallalia.dragonfly.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

public class OpenNativeBrowserPlugin implements HyPlugin {
    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "sparrow.safariOpen")
    public void receiveJsMsg(JSResponse jsResponse, String arg) {
        if (jsResponse != null && jsResponse.getContextParam() != null){
            ContextParam contextParam = jsResponse.getContextParam();
            JSONObject jsonObject = contextParam.data;
            if (jsonObject != null) {
                String url = contextParam.data.getString("openUrl");
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // The scheme check ignores case, so HTTPS links pass, while other schemes end the
                // call with nothing opened.
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    return;
                }
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                Activity activity = (Activity)contextParam.hyView.getContext();
                activity.startActivity(it);
            }
        }
    }
}
