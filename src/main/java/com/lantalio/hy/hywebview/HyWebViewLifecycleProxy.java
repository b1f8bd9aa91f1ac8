package com.lantalio.hy.hywebview;

import com.lantalio.hy.context.IHyWebView;

/**
 * Lifecycle hooks of a HyWebView: created once, started on each load, destroyed once.
 */
public class HyWebViewLifecycleProxy {

    public void onCreate() {
    }

    public void onStart(IHyWebView hyWebView) {
    }

    public void onDestroy(IHyWebView hyWebView) {
    }
}
