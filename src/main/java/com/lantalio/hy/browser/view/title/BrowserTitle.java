/*
 * Builds a web page title bar with a back control on the left, a share control on the right and a
 * centered title, and keeps it in step with page loads. setParam does all the setup and must run
 * before getTitleView or setVisibility, because both use the view it inflates. It reads the rmenu
 * flag and the navigation JSON from the web view info to fix the header text and whether sharing
 * may appear. It then registers a page-state listener that reveals the share icon after an
 * error-free load and shows page titles only when no header text was given.
 */
package com.lantalio.hy.browser.view.title;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.HyWebBaseActivity;
import com.lantalio.hy.browser.base.R;
import com.lantalio.hy.browser.view.IHyView;
import com.lantalio.hy.context.AbstractWebViewState;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.plugin.share.NewHyShareDialog;
import com.lantalio.hy.util.DisplayUtils;
import com.lantalio.tools.ImmersiveStatusBarUtils;

public class BrowserTitle implements ITitleView {

    private View titleView = null;
    private TextView leftText = null;
    private TextView titleText = null;
    private TextView rightText = null;
    private LinearLayout mLeftLinear;
    private Typeface mTypeface = null;
    private TitleListener listener = null;
    private IHyView hyView = null;
    /**
     * Title taken from the navigation JSON; while it is non-empty, titles reported by the page are
     * ignored.
     */
    private String headerString = "";
    private LinearLayout mRightLinear;
    /**
     * Whether the share icon may be shown; fixed once in setParam and read each time a page stops
     * loading.
     */
    private boolean rightMenuVisiable;
    private HyWebViewInfo webViewInfo;

    /**
     * Only stores its arguments; no views exist until setParam runs.
     */
    public BrowserTitle(IHyView iHyView, HyWebViewInfo webViewInfo) {
        this.hyView = iHyView;
        this.webViewInfo = webViewInfo;
    }

    @Override
    public void setParam(final Activity activity, JSONObject paramJSON, Typeface typeface) {
        mTypeface = typeface;
        titleView = LayoutInflater.from(activity).inflate(
                R.layout.atom_browser_layout_title_type_browser, null);
        // Adds the status bar height to the top padding so the bar's content sits below the status
        // bar when the layout is drawn under it.
        if (DisplayUtils.isNeedImmersive(activity)) {
            titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop()
                    + ImmersiveStatusBarUtils.getStatusBarHeight(activity), titleView.getPaddingRight(),
                    titleView.getPaddingBottom());
        }
        titleView.setBackgroundColor(activity.getResources().getColor(R.color.atom_browser_titlebar_background_color));
        titleText = (TextView) titleView.findViewById(R.id.browser_title_text);
        leftText = (TextView) titleView.findViewById(R.id.browser_left_text);
        rightText = (TextView) titleView.findViewById(R.id.browser_right_text);
        mLeftLinear = (LinearLayout) titleView.findViewById(R.id.browser_left);
        mRightLinear = (LinearLayout) titleView.findViewById(R.id.browser_right);
        leftText.setTypeface(mTypeface);
        leftText.setText("\uf077");
        leftText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));

        rightText.setTypeface(mTypeface);
        rightText.setText("\uf0cc");
        rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ProjectManager.getInstance().getContext().getResources().getDimension(R.dimen.atom_browser_title_icon_size));
        // INVISIBLE keeps the icon's space in the layout; the page listener makes it visible after
        // a load that reports no error.
        rightText.setVisibility(View.INVISIBLE);
        mLeftLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HyWebBaseActivity) activity).onBackPressed(false);
            }
        });
        mRightLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing while the menu is off. headerString is read at click time, so
                // the share title is the navigation title, or empty when none was given.
                if (rightText.getVisibility() != View.VISIBLE) {
                    return;
                }
                NewHyShareDialog.Build build = new NewHyShareDialog.Build().setTitle(headerString).setHyWebView(hyView.getHyIWebView()).setUrl(hyView.getUrl());
                build.build().share(activity);
            }
        });
        String rmenuStr = webViewInfo.getRmenu();
        // Only the exact string "0" hides the menu; null or any other value, such as "1", leaves
        // it enabled.
        if ("0".equals(rmenuStr)) {
            rightMenuVisiable = false;
        } else {
            rightMenuVisiable = true;
        }

        String navigation = webViewInfo.getNavigation();
        // For example, {"title":{"text":"Pay"},"right":{"visible":"hide"}} sets the header to
        // "Pay" and hides the menu; the "right" entry can only turn the menu off, never back on
        // after rmenu was "0".
        if (!TextUtils.isEmpty(navigation)) {
            // Malformed navigation JSON makes this parse throw out of setParam, before the page
            // listener is registered.
            JSONObject navigationJson = JSON.parseObject(navigation);
            if (navigationJson.containsKey("title")) {
                JSONObject titleObject = navigationJson.getJSONObject("title");
                if (titleObject.containsKey("text")) {
                    headerString = titleObject.getString("text");
                }
            }

            if (navigationJson.containsKey("right")) {
                JSONObject rightObject = navigationJson.getJSONObject("right");
                if (rightObject.containsKey("visible")) {
                    String visible = rightObject.getString("visible");
                    if ("hide".equals(visible)) {
                        rightMenuVisiable = false;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(headerString)) {
            titleText.setText(headerString);
        }
        // Registered last, after headerString and rightMenuVisiable are final, since the callbacks
        // read both.
        hyView.getHyIWebView().addWebViewState(new WebViewStateImpl());
    }

    @Override
    public View getTitleView() {
        return titleView;
    }

    @Override
    public void refresh(JSONObject paramJSON) {

    }

    @Override
    public void setTitleListener(TitleListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }


    private class WebViewStateImpl extends AbstractWebViewState {

        /**
         * Set by any error during the current load and cleared when the next load starts.
         */
        private boolean isReceivedError = false;

        @Override
        public void onPageStarted(IHyWebView iHyWebView, String url) {
            isReceivedError = false;
        }

        @Override
        public void onPageStopped(IHyWebView iHyWebView, String url) {
            // The icon is only ever made visible here, never hidden again, so once shown it stays
            // for later pages even if they fail.
            if (!isReceivedError) {
                if (rightMenuVisiable) {
                    rightText.setVisibility(View.VISIBLE);
                }

            }
        }

        @Override
        public void onReceivedError(IHyWebView iHyWebView, int errorCode, String description, String failingUrl) {
            isReceivedError = true;
        }

        @Override
        public void onReceivedTitle(IHyWebView iHyWebView, String title) {
            if (!TextUtils.isEmpty(title)) {
                // A navigation title set in setParam always wins over the page's own title.
                if (TextUtils.isEmpty(headerString)) {
                    titleText.setText(title);
                }
            }
        }
    }
}
