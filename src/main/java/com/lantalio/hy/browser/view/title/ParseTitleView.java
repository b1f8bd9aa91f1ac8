/*
 * Builds the title bar for one page. start parses the page's navigation JSON into an options
 * object and loads the typeface from TypefacesFactory. It then picks a title view class by the
 * navibar type and hands it the activity, options and typeface through setParam. Only the CQ and
 * ad bars get the IHyView given to the constructor, and the ad bar also gets the page info.
 */
package com.lantalio.hy.browser.view.title;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.browser.view.IHyView;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.util.TypefacesFactory;

/**
 * Picks and builds a page's title bar from its navibar type and "navigation" options:
 * navibar-none gives a hidden NormalTitleView, navibar-transparent a RightsTitleView, navibar-cq a
 * CQTitleView, ad pages a BrowserTitle, anything else a SegmentTitleView when
 * title.style is "segment", else a NormalTitleView.
 */
public class ParseTitleView {

    private IHyView hyView;

    public ParseTitleView(IHyView hyView) {
        this.hyView = hyView;
    }

    public ITitleView start(Activity act, HyWebViewInfo info) {
        String type = info.getNavibarType();
        JSONObject nav = null;
        if (!TextUtils.isEmpty(info.getNavigation())) {
            nav = JSON.parseObject(info.getNavigation());
        }
        // An absent or empty navigation string, or a parse that yields null, leaves an empty
        // object, so every branch below can read keys from nav without a null check.
        if (nav == null) {
            nav = new JSONObject();
        }
        Typeface typeface = TypefacesFactory.getHyTtf(act.getApplicationContext());

        ITitleView titleView;
        // The three fixed type strings are tested before isADBrowser, so they win over any ad
        // match; a null type passes these equals checks without error.
        if ("navibar-none".equals(type)) {
            titleView = new NormalTitleView();
            titleView.setParam(act, nav, typeface);
            titleView.setVisibility(View.GONE);
        } else if ("navibar-transparent".equals(type)) {
            titleView = new RightsTitleView();
            titleView.setParam(act, nav, typeface);
        } else if ("navibar-cq".equals(type)) {
            titleView = new CQTitleView(hyView);
            // Writes the default into nav itself, so the CQ bar sees type "classical-blue" unless
            // the page set its own type.
            if (!nav.containsKey("type")) {
                nav.put("type", "classical-blue");
            }
            titleView.setParam(act, nav, typeface);
        } else if (HyWebViewInfo.isADBrowser(type)) {
            titleView = new BrowserTitle(hyView, info);
            titleView.setParam(act, nav, typeface);
        } else {
            JSONObject title = nav.getJSONObject("title");
            // Compared ignoring case, so "Segment" also picks the segment bar; a missing title
            // object or style gives the normal bar.
            if (title != null && "segment".equalsIgnoreCase(title.getString("style"))) {
                titleView = new SegmentTitleView();
            } else {
                titleView = new NormalTitleView();
            }
            titleView.setParam(act, nav, typeface);
        }
        return titleView;
    }
}
