package com.lantalio.hy.controller;

/**
 * Shows and hides the loading and failure views over a hybrid web view.
 */
public interface ILoadingViewController {

    void setLoadingState();

    void setFailedState();

    void hideLoding();

    void setNotShowLoadButShowFail(boolean flag);

    void currentLoadNotShowLoading();

    void canShowLoadingAgain();

    void neverShowLoading(boolean flag);

    void setCustomerLoading(boolean flag);

    void setProgress(int progress);

    /**
     * argb is a colour string such as "#AARRGGBB".
     */
    void setLoadingBackground(String argb);

    String getLoadingBackground();
}
