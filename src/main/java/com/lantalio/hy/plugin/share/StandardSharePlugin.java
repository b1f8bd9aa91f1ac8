/*
 * Handles share.standardShare by sharing the current page's title and URL through
 * NewHyShareDialog, the same path the title bar's share button uses.
 */
package com.lantalio.hy.plugin.share;

import android.app.Activity;

import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

/**
 * 通过NewHyShareDialog（标题栏分享按钮使用的分享）分享当前页面的标题和链接
 */
public class StandardSharePlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "share.standardShare")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        IHyWebView hyView = jsResponse.getContextParam().hyView;
        new NewHyShareDialog.Build().setTitle(hyView.getTitle())
                .setUrl(hyView.getUrl()).build().share((Activity) hyView.getContext());
        // Success is sent right after the share starts, without waiting for its outcome.
        jsResponse.success(null);
    }
}
