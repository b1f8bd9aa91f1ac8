/*
 * Answers common.hideSoftInput by asking the hosting HyWebBaseActivity to hide the keyboard. A
 * view whose Context is any other kind gets error 10011 instead.
 */
package com.lantalio.hy.plugin.common;

import android.content.Context;

import com.lantalio.hy.browser.HyWebBaseActivity;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

/**
 * 通用操作：收起软键盘（HyWebBaseActivity.hideSoftInput）
 */
public class CommPlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "common.hideSoftInput")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        Context context = jsResponse.getContextParam().hyView.getContext();
        if (!(context instanceof HyWebBaseActivity)) {
            // only pages shown in the framework's own activities
            jsResponse.error(10011, "失败", null);
            return;
        }
        ((HyWebBaseActivity) context).hideSoftInput();
        jsResponse.success(null);
    }
}
