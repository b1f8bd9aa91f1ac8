/*
 * Drives a loading and failure overlay placed over a HyLoadingWebView. The constructor gets its
 * views from the loading view that LoadingViewManager supplies, adds the overlay to the frame, and
 * wires touch and retry handling. Callers then switch the overlay between loading, failed and
 * hidden, and every change is reported to the web view as shown or hidden. Caller-set boolean
 * flags gate setLoadingState and setFailedState, while hideLoding and setCustomerLoading act
 * regardless of them.
 */
package com.lantalio.hy.controller;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lantalio.framework.view.stateview.LoadingContainer;
import com.lantalio.hy.hywebview.HyLoadingWebView;
import com.lantalio.hy.util.NetworkUtil;
import com.lantalio.hy.view.loading.ILoadingView;
import com.lantalio.hy.view.loading.LoadingViewParam;

public class LoadingViewController implements ILoadingViewController {
    /**
     * 当前视图是否可以显示加载view
     */
    private boolean canShowLoadView = true;
    private View netLoadingView;
    private View netFailedView;

    private final LoadingViewParam param;

    private HyLoadingWebView hyLoadingWebView = null;

    private boolean neverLoadNotShowLoading = false;// 永远都不显示加载view
    private boolean notShowLoadButShowFail = false; // 不显示loading,显示失败页面
    /**
     * Set to true by setCustomerLoading and cleared nowhere in this class, so after that first
     * call setLoadingState and setFailedState no longer change the overlay.
     */
    private boolean customerControlLoading = false;

    public LoadingViewController(FrameLayout rootFrameLayout, final HyLoadingWebView hyLoadingWebView) {
        this.hyLoadingWebView = hyLoadingWebView;

        ILoadingView loadingView = LoadingViewManager.getInstance().getLoadingView();
        param = loadingView.createLoadingView(rootFrameLayout.getContext());

        // MATCH_PARENT in both directions makes the overlay cover the whole frame.
        rootFrameLayout.addView(param.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        netLoadingView = param.getLoadingView();

        netLoadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so taps on the visible loading view don't
                // fall through to views beneath it.
                return true;
            }
        });
        netFailedView =  param.getFailedView();
        // Consumes touches on the failed view in the same way, leaving only the retry view
        // clickable.
        netFailedView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        View retryView = param.getRetryView();
        retryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no connection the click is ignored and the failed view stays up. Otherwise
                // the loading view is shown before the reload starts.
                if (!NetworkUtil.isConnected(v.getContext())) {
                    return;
                }
                setLoadingState();
                hyLoadingWebView.reload();
            }
        });
    }

    /**
     * 设置为加载状态
     */
    public void setLoadingState() {
        // All four conditions must hold. For example, after setNotShowLoadButShowFail(true) this
        // does nothing, yet setFailedState still shows failure because it does not check that
        // flag.
        if (!customerControlLoading && !neverLoadNotShowLoading && canShowLoadView && !notShowLoadButShowFail) {
            netLoadingView.setVisibility(View.VISIBLE);
            netFailedView.setVisibility(View.GONE);
            hyLoadingWebView.notifyLoadingStatusShow();
        }
    }

    /**
     * 设置为失败状态
     */
    public void setFailedState() {
        if (!customerControlLoading && !neverLoadNotShowLoading && canShowLoadView) {
            netFailedView.setVisibility(View.VISIBLE);
            netLoadingView.setVisibility(View.GONE);
            hyLoadingWebView.notifyLoadingStatusShow();
        }
    }

    /**
     * 隐藏加载和失败视图
     */
    public void hideLoding() {
        // Unlike the two setters above, this hides both views whatever the flags are.
        netLoadingView.setVisibility(View.GONE);
        netFailedView.setVisibility(View.GONE);
        hyLoadingWebView.notifyLoadingStatusHide();
    }

    /**
     * 设置进度
     */
    public void setProgress(int progress) {

    }

    /**
     * 如果页面不显示loading，但显示失败页
     */
    public void setNotShowLoadButShowFail(boolean flag) {
        this.notShowLoadButShowFail = flag;
        // True hides a loading view that is already showing. False leaves visibility alone and
        // only lets later setLoadingState calls show it again.
        if (flag) {
            netLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * The cast requires the loading view from LoadingViewParam to be a LoadingContainer. Any other
     * view type throws ClassCastException here and in getLoadingBackground.
     */
    @Override
    public void setLoadingBackground(String color) {
        ((LoadingContainer) netLoadingView).setLoadingBackgroundColor(color);
    }

    @Override
    public String getLoadingBackground() {
        return ((LoadingContainer) netLoadingView).getLoadingBackgroundColor();
    }

    /**
     * 当前webView的loading无需显示,此方法配合canShowLoadingAgain使用
     */
    public void currentLoadNotShowLoading() {
        this.canShowLoadView = false;
    }

    /**
     * 可以再次显示加载view
     */
    public void canShowLoadingAgain() {
        this.canShowLoadView = true;
    }

    public void neverShowLoading(boolean flag) {
        // Only records the flag; a loading or failed view already visible stays until hideLoding.
        this.neverLoadNotShowLoading = flag;
    }

    public void setCustomerLoading(boolean flag) {
        // Enters custom mode whatever the flag is. The flag only picks whether the loading view is
        // shown or hidden.
        customerControlLoading = true;
        if (flag) {
            netLoadingView.setVisibility(View.VISIBLE);
            hyLoadingWebView.notifyLoadingStatusShow();
        } else {
            netLoadingView.setVisibility(View.GONE);
            hyLoadingWebView.notifyLoadingStatusHide();
        }
        // In custom mode the failed view is always hidden.
        netFailedView.setVisibility(View.GONE);
    }

}
