package com.lantalio.hy.hywebview;

import android.content.Context;

import com.lantalio.hy.context.IHyWebView;

/**
 * The web view of HyAdActivity: a HyLoadingWebView (loading and failed views included).
 */
public class HyAdWebView extends HyLoadingWebView {

    public HyAdWebView(Context context) {
        super(context);
    }

    public IHyWebView getIHyWebView() {
        return getHyIWebView();
    }
}
