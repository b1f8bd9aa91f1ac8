/*
 * Builds colour state lists and GradientDrawables for title bar buttons and segments. The checked
 * and pressed states share one look, and every other state gets the normal one.
 */
package com.lantalio.hy.browser.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Colour state lists and rounded backgrounds for title buttons and segments.
 */
public class DrawableUtil {

    private static final int[] CHECKED = {android.R.attr.state_checked};
    private static final int[] PRESSED = {android.R.attr.state_pressed};
    /**
     * State sets are matched in order and the empty set matches any state, so OTHER must stay last
     * as the fallback.
     */
    private static final int[] OTHER = {};

    public static ColorStateList getColorStateListPressed(int pressed, int normal) {
        return new ColorStateList(new int[][]{PRESSED, OTHER}, new int[]{pressed, normal});
    }

    public static ColorStateList getColorStateList(int checked, int normal) {
        // Example: getColorStateList(red, gray) shows red when the view is checked or pressed, and
        // gray only when neither state is set.
        return new ColorStateList(new int[][]{CHECKED, PRESSED, OTHER}, new int[]{checked, checked, normal});
    }

    public static Drawable getStateListDrawable(Drawable checkedOrPressed, Drawable normal) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(CHECKED, checkedOrPressed);
        drawable.addState(PRESSED, checkedOrPressed);
        drawable.addState(OTHER, normal);
        return drawable;
    }

    /**
     * The radius is in pixels, as setCornerRadius takes it.
     */
    public static Drawable getCornerGradientDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static Drawable getLeftGradientDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Radii come in x/y pairs per corner, clockwise from the top-left: top-left, top-right,
        // bottom-right, bottom-left. So only the two left corners are rounded here, and
        // getRightGradientDrawable rounds the two right ones. The centre variant keeps square
        // corners for a middle segment.
        drawable.setCornerRadii(new float[]{radius, radius, 0, 0, 0, 0, radius, radius});
        return drawable;
    }

    public static Drawable getRightGradientDrawable(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadii(new float[]{0, 0, radius, radius, radius, radius, 0, 0});
        return drawable;
    }

    public static Drawable getCenterGradientDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        return drawable;
    }
}
