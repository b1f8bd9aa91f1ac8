package com.lantalio.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Spinning loading indicator. While it is shown, the given TextView reads the normal text, then
 * the fast text after timeToRunFast ms and the very fast text after timeToRunVeryfast ms; each
 * time it is shown again it starts over. With changeAni off the text stays normal.
 */
public class LoadingView extends ProgressBar {

    private TextView tvLoadingText;
    private CharSequence normalText = "努力加载中...";
    private CharSequence fastText = "疯狂加载中...";
    private CharSequence veryFastText = "玩命加载中...";
    private int timeToRunFast = 2800;
    private int timeToRunVeryfast = 5500;
    private boolean changeAni = true;
    /** 0 normal, 1 fast, 2 very fast */
    private int stage;

    private final Runnable toFast = new Runnable() {
        @Override
        public void run() {
            showStage(1);
        }
    };
    private final Runnable toVeryFast = new Runnable() {
        @Override
        public void run() {
            showStage(2);
        }
    };

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTvLoadingText(TextView tvLoadingText) {
        this.tvLoadingText = tvLoadingText;
        showStage(stage);
    }

    public void setTimeToRunfast(int timeToRunFast) {
        this.timeToRunFast = timeToRunFast;
    }

    public void setTimeToRunVeryfast(int timeToRunVeryfast) {
        this.timeToRunVeryfast = timeToRunVeryfast;
    }

    public void setNormalText(CharSequence normalText) {
        this.normalText = normalText;
        showStage(stage);
    }

    public void setFastText(CharSequence fastText) {
        this.fastText = fastText;
        showStage(stage);
    }

    public void setVeryFastText(CharSequence veryFastText) {
        this.veryFastText = veryFastText;
        showStage(stage);
    }

    public void setChangeAni(boolean changeAni) {
        this.changeAni = changeAni;
        restart();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restart();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(toFast);
        removeCallbacks(toVeryFast);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        restart();
    }

    private void restart() {
        // Runs from the super constructor too, before the fields are set.
        if (toFast == null) {
            return;
        }
        removeCallbacks(toFast);
        removeCallbacks(toVeryFast);
        showStage(0);
        if (changeAni && isAttachedToWindow() && isShown()) {
            postDelayed(toFast, timeToRunFast);
            postDelayed(toVeryFast, timeToRunVeryfast);
        }
    }

    private void showStage(int stage) {
        this.stage = stage;
        if (tvLoadingText != null) {
            tvLoadingText.setText(stage == 0 ? normalText : stage == 1 ? fastText : veryFastText);
        }
    }
}
