/*
 * Builds a full-screen ad browser from a "params" string taken from saved state or the launching
 * intent. onCreate parses it into a HyWebViewInfo, applies orientation, title and share-button
 * rules, then adds a title bar and a HyAdWebView and loads the URL. WebViewStateImpl and receive
 * share the rMenuVisiable, customTitle and title-bar fields to decide when the share button shows
 * and which title is displayed. Permission and activity results are passed on to every page-status
 * listener of the web view. onSaveInstanceState stores params so a recreated activity parses the
 * same configuration again.
 */
package com.lantalio.hy.browser.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.browser.base.R;
import com.lantalio.hy.context.AbstractWebViewState;
import com.lantalio.hy.context.IHyPageStatus;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.context.PluginHandler;
import com.lantalio.hy.hywebview.HyAdWebView;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.platform.HyBaseActivity;
import com.lantalio.hy.plugin.share.NewHyShareDialog;
import com.lantalio.hy.util.TypefacesFactory;
import com.lantalio.hy.util.WebViewAttributeParseUtil;

import java.util.Set;

public class HyAdActivity extends HyBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        View.OnClickListener, PluginHandler {
    /**
     * Title-bar views: leftText closes the activity, rightText opens the share dialog, and
     * titleText shows the page or custom title.
     */
    private TextView leftText = null;
    private TextView rightText = null;
    private TextView titleText = null;
    private IHyWebView hyWebView = null;
    private LinearLayout layout;
    /**
     * When non-empty, this custom title stays fixed and page titles from the web view are ignored.
     */
    private String customTitle = "";
    private String url = "";
    /**
     * False when rmenu is "0" or navigation.right.visible is "hide". It only controls whether a
     * cleanly finished page reveals the share button; a "showOptionMenu" plugin action still shows
     * it.
     */
    private boolean rMenuVisiable = true;
    /**
     * Raw scheme string that drives the whole screen; it is written back in onSaveInstanceState.
     */
    private String params = null;
    private Bundle mBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins so that a recreated activity reuses its stored params; on first launch
        // the intent extras are used, and they may be null.
        mBundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        if (null == mBundle) {
            mBundle = new Bundle();
        }
        params = mBundle.getString("params");
        // Without params there is nothing to load, so the activity closes before any view or web
        // view field is set.
        if (TextUtils.isEmpty(params)) {
            finish();
            return;
        } else {
            HyWebViewInfo info = new HyWebViewInfo();
            WebViewAttributeParseUtil.parseHyScheme(info, params);
            String orientation = info.getOrientation();
            int screenOriention = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // Only the exact string "landscape" gives landscape; null or any other value stays
            // portrait.
            if ("landscape".equals(orientation)) {
                screenOriention = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                screenOriention = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            setRequestedOrientation(screenOriention);
            setContentView(R.layout.atom_browser_ad_activity_layout);

            layout = (LinearLayout) findViewById(R.id.atom_browser_layout);
            url = info.getUrl();
            String rmenuStr = info.getRmenu();
            // Only "0" hides the menu; a null or other rmenu value leaves it visible.
            if ("0".equals(rmenuStr)) {
                rMenuVisiable = false;
            } else {
                rMenuVisiable = true;
            }
            String navigation = info.getNavigation();
            if (!TextUtils.isEmpty(navigation)) {
                // For {"title":{"text":"Ad"},"right":{"visible":"hide"}} this sets customTitle to
                // "Ad" and rMenuVisiable to false. Because it runs after the rmenu check, "hide"
                // overrides rmenu "1".
                JSONObject navigationJson = JSON.parseObject(navigation);
                if (navigationJson.containsKey("title")) {
                    JSONObject titleJson = navigationJson.getJSONObject("title");
                    if (titleJson.containsKey("text")) {
                        customTitle = titleJson.getString("text");
                    }
                }
                if (navigationJson.containsKey("right")) {
                    JSONObject rightJson = navigationJson.getJSONObject("right");
                    if (rightJson.containsKey("visible")) {
                        String visible = rightJson.getString("visible");
                        if ("hide".equals(visible)) {
                            rMenuVisiable = false;
                        }
                    }
                }
            }
            String mixedMode = info.getMixedMode();
            // Falls back to MIXED_CONTENT_NEVER_ALLOW when mixedMode is null or not a number,
            // because parseInt throws and the exception is swallowed.
            int mode = WebSettings.MIXED_CONTENT_NEVER_ALLOW;
            try {
                mode = Integer.parseInt(mixedMode);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The title bar is added to the layout before the web view, so it comes first in the
            // container.
            View titleView = LayoutInflater.from(this).inflate(R.layout.atom_browser_layout_title_type_browser, null);
            layout.addView(titleView);
            Typeface mTypeface = TypefacesFactory.getHyTtf(getApplicationContext());
            leftText = (TextView) titleView.findViewById(R.id.browser_left_text);
            leftText.setTypeface(mTypeface);
            leftText.setText("\uf077");
            // Both icons are sized in raw pixels from a dimension resource, so the glyph size
            // follows the resource and not the TextView default.
            leftText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    ProjectManager.getInstance().getContext().getResources()
                            .getDimension(R.dimen.atom_browser_title_icon_size));
            leftText.setOnClickListener(this);
            rightText = (TextView) titleView.findViewById(R.id.browser_right_text);
            rightText.setTypeface(mTypeface);
            rightText.setText("\uf0cc");
            rightText.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    ProjectManager.getInstance().getContext().getResources()
                            .getDimension(R.dimen.atom_browser_title_icon_size));
            rightText.setOnClickListener(this);
            // The share button starts hidden and appears only after a page stops without error, or
            // when a plugin asks for it.
            rightText.setVisibility(View.INVISIBLE);

            titleText = (TextView) titleView.findViewById(R.id.browser_title_text);
            if (!TextUtils.isEmpty(customTitle)) {
                titleText.setText(customTitle);
            }
            HyAdWebView adWebView = new HyAdWebView(this);
            layout.addView(adWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            hyWebView = adWebView.getIHyWebView();
            // Copies the parsed attributes into the web view's own info object, which other code
            // reads through getHyWebViewInfo.
            info.copyTo(hyWebView.getHyWebViewInfo());
            hyWebView.setMixedContentMode(mode);
            // The state listener and plugin handler are attached before loadUrl so that events
            // from the first page reach them.
            hyWebView.addWebViewState(new WebViewStateImpl());
            Project project = ProjectManager.getInstance().getProject("HybridId_ad");
            hyWebView.setProject(project);
            hyWebView.setPluginHandler(this);
            hyWebView.loadUrl(url);
        }
    }

    private class WebViewStateImpl extends AbstractWebViewState {
        /**
         * Per-page error flag. It is cleared on every page start, so an error on an earlier page
         * does not keep the button hidden later.
         */
        private boolean isReceivedError = false;

        @Override
        public void onReceivedTitle(IHyWebView view, String title) {
            // Page titles fill the bar only when no custom title was given and the page title is
            // non-empty.
            if (!TextUtils.isEmpty(title) && TextUtils.isEmpty(customTitle)) {
                titleText.setText(title);
            }
        }

        @Override
        public void onPageStarted(IHyWebView view, String url) {
            isReceivedError = false;
        }

        @Override
        public void onPageStopped(IHyWebView view, String url) {
            // The share button is revealed only if no error arrived between page start and stop
            // and the menu was not disabled by params.
            if (!isReceivedError) {
                //判断rmenu设置
                if (rMenuVisiable) {
                    rightText.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onReceivedError(IHyWebView view, int errorCode, String description, String failingUrl) {
            isReceivedError = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 遍历调用所有的页面状态监听对象
        Set<IHyPageStatus> hyPageStatusSet = hyWebView.getHyPageStatusSet();
        // Each registered listener receives the same result; null entries in the set are skipped.
        for (IHyPageStatus hyPageStatus : hyPageStatusSet) {
            if (null != hyPageStatus) {
                hyPageStatus.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back icon closes the whole activity, unlike the system back key, which first walks
        // the web view history.
        if (v.getId() == R.id.browser_left_text) {
            finish();
        } else if (v.getId() == R.id.browser_right_text) {
            // The share dialog takes whatever text the title bar currently shows, either the
            // custom title or the last page title.
            new NewHyShareDialog.Build().setTitle(this.getWebViewTitle()).setHyWebView(hyWebView)
                    .setUrl(hyWebView.getUrl()).build()
                    .share(HyAdActivity.this);
        }
    }

    private String getWebViewTitle() {
        return this.titleText.getText().toString();
    }

    @Override
    public void onBackPressed() {
        // Pages in the web view history are popped one at a time; the activity closes only when no
        // history is left.
        if (hyWebView.canGoBack()) {
            hyWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only params is saved, because onCreate rebuilds all other state from it.
        outState.putString("params", params);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 遍历调用所有的页面状态监听对象
        Set<IHyPageStatus> hyPageStatusSet = hyWebView.getHyPageStatusSet();
        for (IHyPageStatus hyPageStatus : hyPageStatusSet) {
            if (null != hyPageStatus) {
                hyPageStatus.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (hyWebView != null) {
            hyWebView.onDestory();
        }
    }

    // 处理 HyWebView 插件发来的动作
    @Override
    public void receive(String action, Object data) {
        if ("showOptionMenu".equals(action)) {
            rightText.setVisibility(View.VISIBLE);
        } else if ("hideOptionMenu".equals(action)) {
            rightText.setVisibility(View.INVISIBLE);
        } else if ("webview.back".equals(action)) {
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
