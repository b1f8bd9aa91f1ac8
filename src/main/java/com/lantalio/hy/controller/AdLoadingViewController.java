/*
 * Controls the overlay shown while a hybrid page loads. The constructor gets an AdViewParam from
 * LoadingViewManager's ad view, adds its root over the page to fill the FrameLayout, and keeps the
 * loading view, failed view and progress bar. setLoadingState, setFailedState and hideLoding only
 * toggle the visibility of those three. The retry button reloads the web view only while the
 * network is connected. Several ILoadingViewController options are accepted and ignored, and the
 * overlay background can be set or read as a color string.
 */
package com.lantalio.hy.controller;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.util.NetworkUtil;
import com.lantalio.hy.view.loading.AdViewParam;
import com.lantalio.hy.view.loading.IAdLoadingView;

/**
 * 页面进入和reload时，加载中和失败的时候的控制
 *
 */
public class AdLoadingViewController implements ILoadingViewController {
    /**
     * These are assigned once in the constructor and used by every state method.
     */
    private View netLoadingView;
    private View netFailedView;
    private ProgressBar progressBar;

    private final AdViewParam param;

    public AdLoadingViewController(final FrameLayout frameLayout, final IHyWebView hyWebView) {
        IAdLoadingView adView = LoadingViewManager.getInstance().getAdView();
        param = adView.createAdLoadingView(frameLayout.getContext());
        frameLayout.addView(param.getView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        netLoadingView = param.getLoadingView();
        // Returning true consumes every touch, so the page underneath cannot be tapped while the
        // loading page shows; the failed view below is handled the same way.
        netLoadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        netFailedView = param.getFailedView();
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
                // When offline the click does nothing and the failed view stays. When online, the
                // overlay switches to loading before the reload starts.
                if (NetworkUtil.isConnected(v.getContext())) {
                    setLoadingState();
                    hyWebView.reload();
                }
            }
        });
        progressBar = param.getProgressbar();
    }

    @Override
    public void setLoadingState() {
        netLoadingView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        netFailedView.setVisibility(View.GONE);
    }

    @Override
    public void setFailedState() {
        netFailedView.setVisibility(View.VISIBLE);
        netLoadingView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void hideLoding() {
        netLoadingView.setVisibility(View.GONE);
        netFailedView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * This and the next four overrides have empty bodies, so the options they carry have no effect
     * on this controller.
     */
    @Override
    public void setNotShowLoadButShowFail(boolean notShowLoadButShowFail) {

    }

    @Override
    public void currentLoadNotShowLoading() {

    }

    @Override
    public void canShowLoadingAgain() {

    }

    @Override
    public void neverShowLoading(boolean neverShowLoading) {

    }

    @Override
    public void setCustomerLoading(boolean custom) {

    }

    @Override
    public void setProgress(int progress) {
        // The value is read against the ProgressBar's max, which defaults to 100.
        progressBar.setProgress(progress);
    }

    @Override
    public void setLoadingBackground(String argb) {
        // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws IllegalArgumentException on
        // other input.
        param.getLoadingView().setBackgroundColor(Color.parseColor(argb));
    }

    @Override
    public String getLoadingBackground() {
        // Returns null when the background is not a plain ColorDrawable, for example an image or
        // no background.
        String value = null;
        Drawable drawable = param.getLoadingView().getBackground();
        if (drawable instanceof ColorDrawable) {
            int color = ((ColorDrawable) drawable).getColor();
            value = changeArgb(color);
        }
        return value;
    }

    /**
     * Does the same as setProgress.
     */
    public void setsetProgress(int progress) {
        progressBar.setProgress(progress);
    }

    /**
     * Formats a packed color as "#AARRGGBB". For 0x80FF0000, the unsigned shift keeps alpha at 128
     * instead of a negative number. That gives a=128, r=255, g=0 and b=0, which become
     * "#80FF0000".
     */
    private String changeArgb(int argb) {
        int a = (argb & 0xff000000) >>> 24;
        int r = (argb & 0x00ff0000) >> 16;
        int g = (argb & 0x0000ff00) >> 8;
        int b = (argb & 0x000000ff);

        String aHex = toHexString(a);
        String rHex = toHexString(r);
        String gHex = toHexString(g);
        String bHex = toHexString(b);

        return "#" + aHex + rHex + gHex + bHex;
    }

    @NonNull
    private String toHexString(int component) {
        // Pads each part to two digits, so 10 becomes "A" and then "0A", and 0 becomes "00".
        String hex = Integer.toHexString(component).toUpperCase();
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return hex;
    }
}
