package com.lantalio.hy.controller;

import com.lantalio.hy.view.loading.IAdLoadingView;
import com.lantalio.hy.view.loading.ILoadingView;

/**
 * Holds the factories of the loading view and the ad loading view that every hybrid web view uses.
 */
public class LoadingViewManager {

    private static final LoadingViewManager instance = new LoadingViewManager();

    private volatile ILoadingView loadingView;
    private volatile IAdLoadingView adView;

    private LoadingViewManager() {
    }

    public static LoadingViewManager getInstance() {
        return instance;
    }

    public void setLoadingView(ILoadingView loadingView) {
        this.loadingView = loadingView;
    }

    public ILoadingView getLoadingView() {
        return loadingView;
    }

    public void setAdView(IAdLoadingView adView) {
        this.adView = adView;
    }

    public IAdLoadingView getAdView() {
        return adView;
    }
}
