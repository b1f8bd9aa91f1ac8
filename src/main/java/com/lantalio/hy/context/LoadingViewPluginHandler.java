package com.lantalio.hy.context;

import com.lantalio.hy.hywebview.HyLoadingWebView;

/**
 * Handles the loading-view actions a page asks for, then hands every action to the inner handler
 * (the view hosting the web view), when one is set.
 */
public class LoadingViewPluginHandler implements PluginHandler {

    private final HyLoadingWebView hyLoadingWebView;
    private PluginHandler pluginHandler;

    public LoadingViewPluginHandler(HyLoadingWebView hyLoadingWebView) {
        this.hyLoadingWebView = hyLoadingWebView;
    }

    public void setPluginHandler(PluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    @Override
    public void receive(String action, Object data) {
        if ("loadingview.show".equals(action)) {
            hyLoadingWebView.getILoadingViewController().setLoadingState();
        } else if ("loadingview.hide".equals(action)) {
            hyLoadingWebView.getILoadingViewController().hideLoding();
        }
        if (pluginHandler != null) {
            pluginHandler.receive(action, data);
        }
    }
}
