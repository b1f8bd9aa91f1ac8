/*
 * Builds a share of a page's title and link and hands it to ShareUtil under the handler name
 * "share". Build collects the title and URL. share sends {"title","text","linkUrl"}, using the
 * title as the text too, and only logs the callback's result.
 */
package com.lantalio.hy.plugin.share;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.util.LogUtil;

/**
 * Shares a page (title and URL) from the title bar's share button: through the host's IShare when
 * one is set, else the system share sheet (ShareUtil).
 */
public class NewHyShareDialog {

    private static final String TAG = "NewHyShareDialog";

    private String title;
    private String url;

    /**
     * The constructor is private, so instances come only from Build.build.
     */
    private NewHyShareDialog(Build build) {
        this.title = build.title;
        this.url = build.url;
    }

    public void share(Activity activity) {
        JSONObject info = new JSONObject();
        info.put("title", title);
        // The title doubles as the text, so the system chooser path in ShareUtil shares "title
        // link".
        info.put("text", title);
        info.put("linkUrl", url);
        // The result is only logged; nothing is reported back to the page.
        ShareUtil.getInstance().share(activity, "share", null, info.toJSONString(), new IShareCallback() {
            @Override
            public void success(String success) {
                LogUtil.i(TAG, "share " + success);
            }

            @Override
            public void fail(String fail) {
                LogUtil.i(TAG, "share failed " + fail);
            }
        });
    }

    public static class Build {
        private String title;
        private String url;

        public Build() {
        }

        public Build setTitle(String title) {
            this.title = title;
            return this;
        }

        public Build setHyWebView(IHyWebView hyWebView) {
            return this;
        }

        public Build setUrl(String url) {
            this.url = url;
            return this;
        }

        public NewHyShareDialog build() {
            return new NewHyShareDialog(this);
        }
    }
}
