package com.lantalio.hy.util;

import android.content.Context;
import android.graphics.Typeface;

/**
 * The icon font of the title bars (glyphs such as \uf07d back, \uf077 close, \uf0cc share),
 * loaded once from the assets.
 */
public class TypefacesFactory {

    public static final String HY_TTF = "fonts/hy_iconfont.ttf";

    private static Typeface hyTtf = null;

    public static synchronized Typeface getHyTtf(Context context) {
        if (hyTtf == null) {
            try {
                hyTtf = Typeface.createFromAsset(context.getAssets(), HY_TTF);
            } catch (Exception e) {
                LogUtil.e(e);
                return Typeface.DEFAULT;
            }
        }
        return hyTtf;
    }
}
