package com.lantalio.hy.context;

import com.lantalio.hy.hywebview.HyLoadingWebView;

/**
 * The plugin handler of a HyLoadingWebView: hands every action to the inner handler (the view
 * hosting the web view), when one is set.
 */
public class LoadingViewPluginHandler implements PluginHandler {

    private PluginHandler pluginHandler;

    public LoadingViewPluginHandler(HyLoadingWebView hyLoadingWebView) {
    }

    public void setPluginHandler(PluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    @Override
    public void receive(String action, Object data) {
        if (pluginHandler != null) {
            pluginHandler.receive(action, data);
        }
    }
}
