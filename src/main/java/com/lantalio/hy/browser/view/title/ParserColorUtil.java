/*
 * Checks and applies bar colours. isColorTrue tries the same conversion getColorInt does and
 * treats any exception as invalid. The setters read one key from the options object and apply it
 * only when that check passes.
 */
package com.lantalio.hy.browser.view.title;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

/**
 * Colour strings of the bar options ("#RGB", "#RRGGBB", "#AARRGGBB"). "backgroundColor" paints a
 * view, "foregroundColor" a text; absent or invalid values are skipped.
 */
public class ParserColorUtil {

    public static boolean isColorTrue(String color) {
        if (TextUtils.isEmpty(color)) {
            return false;
        }
        try {
            getColorInt(color);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Throws IllegalArgumentException for a value that is not a colour.
     */
    public static int getColorInt(String color) {
        String value = color.trim();
        // Short form is expanded by doubling each digit, e.g. "#1af" becomes "#11aaff"; the length
        // is tested after trimming, so " #1af " expands too.
        if (value.length() == 4 && value.charAt(0) == '#') {
            value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2) + value.charAt(3) + value.charAt(3);
        }
        return Color.parseColor(value);
    }

    /**
     * A null options object or view makes this a no-op; a valid colour is parsed twice, once to
     * check it and once to apply it.
     */
    public static void setBackGroundColor(JSONObject color, View view) {
        if (color == null || view == null) {
            return;
        }
        String background = color.getString("backgroundColor");
        if (isColorTrue(background)) {
            view.setBackgroundColor(getColorInt(background));
        }
    }

    public static void setTextColor(JSONObject color, TextView textView) {
        if (color == null || textView == null) {
            return;
        }
        String foreground = color.getString("foregroundColor");
        if (isColorTrue(foreground)) {
            textView.setTextColor(getColorInt(foreground));
        }
    }

    public static void setTextAndBackColor(JSONObject color, TextView textView, View view) {
        setTextColor(color, textView);
        setBackGroundColor(color, view);
    }
}
