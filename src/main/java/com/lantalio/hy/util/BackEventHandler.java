package com.lantalio.hy.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.hywebview.HyWebViewInfo;

/**
 * A back press goes to the page first: when the page set a tagname on its left header button,
 * the press is reported to the page as a click of that button and the page decides; otherwise
 * the result goes back.
 */
public class BackEventHandler {

    private static final String LEFT_TAGNAME_KEY = "hy_header_left_tagname";

    public interface Result {
        void back();
    }

    public void handle(IHyWebView hyWebView, Result result) {
        String tagname = null;
        Project project = null;
        if (hyWebView != null) {
            HyWebViewInfo info = hyWebView.getHyWebViewInfo();
            tagname = info == null ? null : info.getUserData(LEFT_TAGNAME_KEY);
            project = hyWebView.getProject();
        }
        if (TextUtils.isEmpty(tagname) || project == null) {
            result.back();
            return;
        }
        JSONObject data = new JSONObject();
        data.put("tagname", tagname);
        project.getBridge().sendTo(hyWebView, "navigator.onClick", data);
    }
}
