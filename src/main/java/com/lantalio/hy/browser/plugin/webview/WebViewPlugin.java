package com.lantalio.hy.browser.plugin.webview;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.LogUtil;

/**
 * Page navigation from JS: open/push a page, go back (optionally to a named page), close a named
 * page. The page's plugin handler (HyView, or HyAdActivity) does the work.
 */
public class WebViewPlugin implements HyPlugin {

    private static final String TAG = "WebViewPlugin";

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestory() {
    }

    @Override
    @PluginAnnotation(name = "webview.open | webview.push | webview.back | webview.close")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        ContextParam contextParam = jsResponse.getContextParam();
        try {
            // The new open form (naviBar, page-relative url, short animate names) is turned into
            // the old one first.
            if ("webview.open".equals(handlerName) && isNewOpenForm(contextParam.data)) {
                ParamTransform.openParamTranform(contextParam);
                ParamTransform.changeAnimationToOld(contextParam);
            }
            contextParam.hyView.getPluginHandler().receive(handlerName, contextParam.data);
            jsResponse.success(null);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            jsResponse.error(10004, String.valueOf(e.getMessage()), null);
        }
    }

    private boolean isNewOpenForm(JSONObject data) {
        String url = data.getString("url");
        return data.containsKey("naviBar") || (url != null && url.startsWith("/"));
    }
}
