package com.lantalio.hy.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.lantalio.tools.ImmersiveStatusBarUtils;

/**
 * Notch and immersive (content under the status bar) facts for pages.
 */
public class DisplayUtils {

    /**
     * Whether the activity's window has a display cutout (API 28+).
     */
    public static boolean hasNotchInScreen(Context context) {
        return getCutout(context) != null;
    }

    /**
     * {width, height} in px of the top cutout; {0, 0} without one.
     */
    public static int[] getNotchSize(Context context) {
        int[] size = new int[]{0, 0};
        DisplayCutout cutout = getCutout(context);
        if (cutout != null) {
            for (Rect rect : cutout.getBoundingRects()) {
                size[0] = Math.max(size[0], rect.width());
                size[1] = Math.max(size[1], rect.height());
            }
        }
        return size;
    }

    /**
     * Pages draw under a translucent status bar from KitKat on.
     */
    public static boolean isNeedImmersive(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Status bar height in dp when immersive, else 0.
     */
    public static int getImmersiveOffset(Context context) {
        if (context == null || !isNeedImmersive(context)) {
            return 0;
        }
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(ImmersiveStatusBarUtils.getStatusBarHeight(context) / density);
    }

    private static DisplayCutout getCutout(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !(context instanceof Activity)) {
            return null;
        }
        try {
            WindowInsets insets = ((Activity) context).getWindow().getDecorView().getRootWindowInsets();
            return insets == null ? null : insets.getDisplayCutout();
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }
}
