/*
 * Rewrites a plugin's JSON data in place before a page is opened, for use by other plugin code.
 */
package com.lantalio.hy.browser.plugin.webview;

import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.plugin.ContextParam;

public class ParamTransform {

    public static void openParamTranform(ContextParam contextParam) throws Exception {
        JSONObject jsonObject = contextParam.data;
        String url = jsonObject.getString("url");
        // 对url是相对路径的，进行补全
        if (url.startsWith("/")) {
            IHyWebView hyWebView = contextParam.hyView;
            String urlStr = hyWebView.getHyWebViewInfo().getUrl();
            Uri uri = Uri.parse(urlStr);
            String schemeHost = uri.getScheme() + "://" + uri.getEncodedAuthority();
            url = schemeHost + url;
            jsonObject.put("url", url);
        }
        jsonObject.put("type", "navibar-cq");
        // 对naviBar进行处理
        JSONObject naviBar = jsonObject.getJSONObject("naviBar");
        if (naviBar == null) {
            naviBar = new JSONObject();
            naviBar.put("type", "classical-blue");
        } else {
            // An empty naviBar or one without a type gets "classical-blue", while any other fields
            // it has are kept.
            if (naviBar.size() == 0 || naviBar.getString("type") == null) {
                naviBar.put("type", "classical-blue");
            }
        }
        jsonObject.put("navigation", naviBar);
    }

    // 新动画映射到老动画
    public static void changeAnimationToOld(ContextParam contextParam) {
        // The names produced here ("moveFromTop" and the others) are the ones
        // AnimationTool.getAnimate maps to resources. A missing animate value, or any value not
        // listed, becomes "moveFromRight".
        JSONObject jsonObject = contextParam.data;
        String animate = jsonObject.getString("animate");
        if ("top".equals(animate)) {
            jsonObject.put("animate", "moveFromTop");
        } else if ("bottom".equals(animate)) {
            jsonObject.put("animate", "moveFromBottom");
        } else if ("left".equals(animate)) {
            jsonObject.put("animate", "moveFromLeft");
        } else if ("none".equals(animate)) {
            jsonObject.put("animate", "none");
        } else {
            jsonObject.put("animate", "moveFromRight");
        }
    }

}
