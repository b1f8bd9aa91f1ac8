/*
 * Shows a draggable, half-transparent "Debug" square over a HyWebView when the environment is not
 * a release build and the debug switch is on. Tapping it opens DebugActivity for that web view.
 * Otherwise the constructor returns without adding anything, and any Throwable during setup is
 * swallowed. The touch listener shares firstX, firstY and isClick across events. DOWN records the
 * start point; MOVE beyond the touch slop drags the button and marks the gesture as not a click.
 * UP opens the panel only while isClick is still true.
 */
package com.lantalio.hy.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lantalio.hy.base.R;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.debug.fragment.DebugActivity;
import com.lantalio.hy.env.HyEnvManager;
import com.lantalio.hy.hywebview.HyWebView;
import com.lantalio.hy.util.DensityUtils;

/**
 * debug出包模式下：H5界面可拖动的debug控制悬浮按钮，点击展开debug调试面板
 *
 */
public class DebugFloatViewController {

    //触摸前的坐标
    private float firstX = 0;
    /**
     * firstX and firstY are raw screen coordinates taken on each ACTION_DOWN.
     */
    private float firstY = 0;
    /**
     * Set back to true on each ACTION_DOWN and cleared only when a move actually repositions the
     * button.
     */
    private boolean isClick = true;

    public DebugFloatViewController(HyWebView hyWebView) {
        // Either a release environment or a closed debug switch is enough to skip the button.
        if (HyEnvManager.getInstance().getHyEnv().isRelease() || !DebugSettingHelper.isDebugOpen()) {
            return;
        }
        // Any failure, including the Activity cast below, is swallowed, and the page is left
        // without the button.
        try {
            addFloatingWindow(hyWebView);
        } catch (Throwable tr) {

        }
    }

    private void addFloatingWindow(final HyWebView hyWebView) {
        final Context context = hyWebView.getContext();
        // Requires the web view's context to be an Activity; otherwise the cast throws and the
        // constructor catches it.
        final Activity mActivity = (Activity) context;
        final TextView mTvFloat = new TextView(context);
        mTvFloat.setText("Debug");
        mTvFloat.setGravity(Gravity.CENTER);
        mTvFloat.setTextColor(Color.WHITE);
        mTvFloat.setAlpha(0.5f);
        mTvFloat.setBackgroundColor(context.getResources().getColor(R.color.pub_hy_tool_green));
        // The button starts as a 60dp square placed 60dp from the web view's top-left corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DensityUtils.dip2px(hyWebView.getContext(), 60f),
                DensityUtils.dip2px(hyWebView.getContext(), 60f));
        params.leftMargin = DensityUtils.dip2px(hyWebView.getContext(), 60f);
        params.topMargin = DensityUtils.dip2px(hyWebView.getContext(), 60f);
        hyWebView.addView(mTvFloat, params);
        mTvFloat.setClickable(true);
        // Removing a global layout listener needs API 16, so on older devices the button keeps its
        // starting position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hyWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                public void onGlobalLayout() {
                    FrameLayout.LayoutParams mparams = (FrameLayout.LayoutParams) mTvFloat.getLayoutParams();
                    // After the first layout, the button is placed using its width for both
                    // offsets because it is square. For a 1080x1920 view and a 180px button, the
                    // left margin is 720 and the top margin is 1380. The listener then removes
                    // itself, so this runs only once.
                    mparams.leftMargin = hyWebView.getWidth() - mTvFloat.getWidth() * 2;
                    mparams.topMargin = hyWebView.getHeight() - mTvFloat.getWidth() * 3;
                    hyWebView.updateViewLayout(mTvFloat, mparams);
                    hyWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        mTvFloat.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        firstX = event.getRawX();
                        firstY = event.getRawY();
                        isClick = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - firstX;
                        float dy = event.getRawY() - firstY;
                        // Squared distances are compared to avoid a square root. With a slop of
                        // 24, the finger must move more than 24px in total before a drag starts.
                        int mTouchSlop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
                        if (dx * dx + dy * dy > mTouchSlop * mTouchSlop) {
                            int[] frameLocation = new int[2];
                            hyWebView.getLocationOnScreen(frameLocation);
                            // The finger must stay at least half a button inside the web view's
                            // screen bounds. This keeps the button fully inside; outside that area
                            // the button does not move.
                            if (event.getRawX() > frameLocation[0] + mTvFloat.getMeasuredWidth()
                                    / 2
                                    && event.getRawY() > frameLocation[1]
                                    + mTvFloat.getMeasuredHeight() / 2
                                    && event.getRawX() < frameLocation[0]
                                    + hyWebView.getWidth()
                                    - mTvFloat.getMeasuredWidth() / 2
                                    && event.getRawY() < frameLocation[1]
                                    + hyWebView.getHeight()
                                    - mTvFloat.getMeasuredHeight() / 2) {
                                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTvFloat.getLayoutParams();
                                // Converts the raw screen point into margins relative to the web
                                // view, which centers the button under the finger.
                                params.leftMargin = (int) (event.getRawX() - mTvFloat
                                        .getMeasuredWidth() / 2 - frameLocation[0]);
                                params.topMargin = (int) (event.getRawY() - mTvFloat
                                        .getMeasuredHeight() / 2 - frameLocation[1]);
                                hyWebView.updateViewLayout(mTvFloat, params);
                                // A move past the slop but outside the bounds leaves isClick true,
                                // so lifting the finger then still opens the panel.
                                isClick = false;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isClick) {
                            // The web view is handed over through a static field on DebugActivity,
                            // since the Intent carries only the class.
                            DebugActivity.mCurrentWebView = hyWebView;
                            context.startActivity(new Intent(context, DebugActivity.class));
                        }
                        break;
                }
                // Returning false leaves the event to the TextView's own handling. Because the
                // button is clickable, it keeps receiving the MOVE and UP events of the gesture.
                return false;
            }
        });
    }
}
