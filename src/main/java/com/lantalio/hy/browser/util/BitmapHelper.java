/*
 * Converts dp to pixels by passing the call on to DensityUtils.
 */
package com.lantalio.hy.browser.util;

import android.content.Context;

import com.lantalio.hy.util.DensityUtils;

public class BitmapHelper {

    public static int dip2px(Context context, float dp) {
        return DensityUtils.dip2px(context, dp);
    }
}
