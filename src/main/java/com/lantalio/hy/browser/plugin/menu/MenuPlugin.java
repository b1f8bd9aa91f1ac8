/*
 * A plugin that answers the JS calls showOptionMenu and hideOptionMenu. It hands the handler name
 * and payload to the page's plugin handler, then replies with success.
 */
package com.lantalio.hy.browser.plugin.menu;

import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.LogUtil;

/**
 * Shows or hides the title bar's option (share) menu.
 */
public class MenuPlugin implements HyPlugin {

    private static final String TAG = "MenuPlugin";

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestory() {
    }

    @Override
    @PluginAnnotation(name = "showOptionMenu | hideOptionMenu")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        ContextParam contextParam = jsResponse.getContextParam();
        // Any exception, including one from a missing hyView, is answered with error 10004 and the
        // exception message, or "null" if there is none, so the JS callback always gets a reply.
        try {
            contextParam.hyView.getPluginHandler().receive(handlerName, contextParam.data);
            jsResponse.success(null);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
            jsResponse.error(10004, String.valueOf(e.getMessage()), null);
        }
    }
}
