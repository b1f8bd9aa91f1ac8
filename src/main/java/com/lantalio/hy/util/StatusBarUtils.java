package com.lantalio.hy.util;

import android.view.View;

public class StatusBarUtils {

    /**
     * Paints the title view, and so the status-bar strip it reaches under, with color.
     */
    public static void addStatusViewWithColor(View titleView, int color) {
        if (titleView != null) {
            titleView.setBackgroundColor(color);
        }
    }
}
