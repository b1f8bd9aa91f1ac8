package com.lantalio.hy.browser.view.title;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

/**
 * A title bar: built by setParam from bar options, updated by refresh, taps reported to the
 * TitleListener.
 */
public interface ITitleView {

    void setParam(Activity activity, JSONObject param, Typeface typeface);

    View getTitleView();

    void refresh(JSONObject param);

    void setTitleListener(TitleListener listener);

    void setVisibility(int visibility);
}
