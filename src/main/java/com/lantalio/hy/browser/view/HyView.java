/*
 * Hosts one hybrid page: a title bar container on top, a loading web view below it, and a floating
 * close button for pages with no visible title. init builds these views and registers the
 * listeners. parseWebViewInfo applies the page's HyWebViewInfo (loading view, project, title,
 * animations, mixed content), and loadUrl loads that info's URL. Bridge actions from the web view
 * arrive in receive, which handles navigation, header show/hide, title refresh and the option
 * menu, and answers through the project's bridge. The current title (iTitleView), the header
 * animation state and the close button's visibility are shared by these paths.
 */
package com.lantalio.hy.browser.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.browser.HyActivityManager;
import com.lantalio.hy.browser.HyWebBaseActivity;
import com.lantalio.hy.browser.base.R;
import com.lantalio.hy.browser.util.AnimationStatus;
import com.lantalio.hy.browser.util.AnimationTool;
import com.lantalio.hy.browser.util.BitmapHelper;
import com.lantalio.hy.browser.view.title.BrowserTitle;
import com.lantalio.hy.browser.view.title.CQTitleView;
import com.lantalio.hy.browser.view.title.ITitleView;
import com.lantalio.hy.browser.view.title.NormalTitleView;
import com.lantalio.hy.browser.view.title.ParseTitleView;
import com.lantalio.hy.browser.view.title.SegmentTitleView;
import com.lantalio.hy.browser.view.title.TitleListener;
import com.lantalio.hy.context.AbstractWebViewState;
import com.lantalio.hy.context.IHyPageStatus;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.context.LoadingViewPluginHandler;
import com.lantalio.hy.context.PluginHandler;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.hywebview.HyLoadingWebView;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.plugin.share.NewHyShareDialog;
import com.lantalio.hy.util.DisplayUtils;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.SendMessageUtil;
import com.lantalio.hy.util.StatisticsUtil;
import com.lantalio.hy.util.TypefacesFactory;
import com.lantalio.hy.util.animation.HyAnimationUtil;
import com.lantalio.tools.ImmersiveStatusBarUtils;

import java.util.Set;

public class HyView extends RelativeLayout implements IHyView, PluginHandler {

    /**
     * Holds a normal title; the web view is laid out below it by id, so an empty container gives
     * the web view the full height.
     */
    private RelativeLayout titleContainer;
    /**
     * Full-size overlay that holds a transparent title; null until the first transparent title,
     * then replaced on each later one.
     */
    private FrameLayout transparentTitleLayout = null;

    private HyLoadingWebView webView;
    private ITitleView iTitleView;
    /**
     * Both animation values default to sliding in and out from the right until parseWebViewInfo
     * replaces them from webViewInfo's animate setting.
     */
    private int openAnimate;   // show animate
    private int exitAnimate;   // hide animate
    /**
     * Set by casting the constructor context, so this view can only be built inside a
     * HyWebBaseActivity; any other context throws ClassCastException in init.
     */
    private HyWebBaseActivity act;
    /**
     * Header animation state, read in receive as "none", "willShow", "show", "willHide" or "hide"
     * and passed to AnimationTool for animated header moves.
     */
    private AnimationStatus animationStatus = new AnimationStatus();
    private LoadingViewPluginHandler loadingViewPluginHandler = null;
    /**
     * Shown only while no title view is visible, so the user still has a way back; a click runs
     * the activity's back handling.
     */
    private TextView btnClose;
    /**
     * Taken from the inner web view in init, so changes made here (such as the navibar type) are
     * seen by that web view too.
     */
    private HyWebViewInfo webViewInfo = null;


    public HyView(Context context) {
        super(context);
        init(context);
    }

    public HyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from every constructor, so all three build the same view tree and listeners.
     */
    private void init(Context context) {

    	HyAnimationUtil animationUtil = HyAnimationUtil.getInstance();

        openAnimate = animationUtil.slideInRight();
        exitAnimate = animationUtil.slideOutRight();

        act = (HyWebBaseActivity) context;
        //add title container view
        titleContainer = new RelativeLayout(context);
        // The id is needed for the BELOW rule on the web view; without it the web view would
        // overlap the title.
        titleContainer.setId(R.id.pub_hy_view_title);

        LayoutParams titleContainerParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Added before the web view so its id exists when the web view's layout rule refers to it.
        addView(titleContainer, titleContainerParams);

        //set up webview
        webView = new HyLoadingWebView(context);
        LayoutParams webViewParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webViewParams.addRule(BELOW, titleContainer.getId());
        addView(webView, webViewParams);


        btnClose = new TextView(context);

        LayoutParams btnCloseParams = null;
        // In immersive mode the button grows by the immersive offset so it reaches under the
        // status bar, matching the title height in setTitle.
        if(DisplayUtils.isNeedImmersive(act)) {
            btnCloseParams = new LayoutParams(BitmapHelper.dip2px(getContext(), 50),
                    BitmapHelper.dip2px(getContext(), 50 + DisplayUtils.getImmersiveOffset(act)));
        } else {
            btnCloseParams = new LayoutParams(BitmapHelper.dip2px(getContext(), 50),
                    BitmapHelper.dip2px(getContext(), 50));
        }
        Typeface myTypeface = TypefacesFactory.getHyTtf(context.getApplicationContext());
        btnClose.setTypeface(myTypeface);
        btnClose.setTextColor(context.getResources().getColor(R.color.atom_browser_titlebar_background_color));
        // Rendered as an icon glyph from the typeface set above, not as ordinary text.
        btnClose.setText("\uf07d");
        btnClose.setVisibility(GONE);
        btnClose.setGravity(Gravity.CENTER);

        btnClose.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        btnClose.getPaint().setFakeBoldText(true);
        // In immersive mode the extra top padding keeps the glyph clear of the status bar inside
        // the taller button.
        btnClose.setPadding(btnClose.getPaddingLeft(), btnClose.getPaddingTop() + (DisplayUtils.isNeedImmersive(act) ? ImmersiveStatusBarUtils.getStatusBarHeight(context) : 0), btnClose.getPaddingRight(), getPaddingBottom());
        btnClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                act.onBackPressed();
            }
        });
        // Added after the web view, so it is drawn on top of the page content.
        addView(btnClose, btnCloseParams);

        // Routes the web view's plugin actions to receive; the loading view handler is created
        // next and gets each action first inside receive.
        webView.setPluginHandler(this);
        loadingViewPluginHandler = new LoadingViewPluginHandler(webView);
        webView.addWebViewState(new HyWebViewStateImpl());

        webViewInfo = webView.getHyIWebView().getHyWebViewInfo();
        // Loading events toggle the close button, but the two helpers change it only when a title
        // exists and is not visible.
        webView.addLoadingStatusListener(new HyLoadingWebView.LoadingStatus() {

            @Override
            public void show() {
                showLoadingBackBt();
            }

            @Override
            public void hide() {

                hideLoadingBackBt();
            }
        });

        // consume clicks so they don't reach views underneath
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Applies the current webViewInfo: loading view, project, title, animations and mixed content
     * mode. With a transparent navibar, the title goes into an overlay layout that replaces the
     * previous one.
     */
    public void parseWebViewInfo() {

        // When isShowLoading is false, the loader is told to skip the loading view but still show
        // failures.
        webView.setLoadviewType(webViewInfo.getLoadViewModule());
        webView.setProject(ProjectManager.getInstance().getProject(webViewInfo.getHybridId()));
        webView.getILoadingViewController().setNotShowLoadButShowFail(!webViewInfo.isShowLoading());

        // A URL containing "type=tran" (for example "...?type=transparent") forces the transparent
        // navibar, so setTitle places the title in the overlay instead of the container.
        if(webViewInfo.getUrl().contains("type=tran")) {
            webViewInfo.setNavibarType("navibar-transparent");
        }

        setTitle(getITitleView(webViewInfo), webViewInfo);
        // Index 0 is used as the open animation and index 1 as the exit animation.
        int[] animates = AnimationTool.getAnimate(webViewInfo.getAnimate());
        openAnimate = animates[0];
        exitAnimate = animates[1];

        // If the mode string is null or not a number (say "abc"), parseInt throws and the mode
        // stays MIXED_CONTENT_NEVER_ALLOW.
        int mode = WebSettings.MIXED_CONTENT_NEVER_ALLOW;
        try{
            mode = Integer.parseInt(webViewInfo.getMixedMode());
        }catch (Exception e){e.printStackTrace();}
        webView.setMixedContentMode(mode);
        
    }

    public HyWebViewInfo getWebViewInfo() {
        return webViewInfo;
    }

    // update title
    private void setTitle(ITitleView titleView, HyWebViewInfo webViewInfo) {

        String type = webViewInfo.getNavibarType();
        iTitleView = titleView;
        View view = titleView.getTitleView();

        if (view != null && view.getVisibility() != GONE) {

            btnClose.setVisibility(GONE);
            RelativeLayout.LayoutParams titleParams = null;
            // Title height is 50dp, plus the immersive offset when the status bar area is used.
            if(DisplayUtils.isNeedImmersive(act)) {
                titleParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        BitmapHelper.dip2px(getContext(), 50 + DisplayUtils.getImmersiveOffset(act)));

            } else {
                titleParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        BitmapHelper.dip2px(getContext(), 50));
            }

            // The overlay fills the whole view and is added after the web view, so a transparent
            // title floats over the page instead of pushing it down.
            if ("navibar-transparent".equals(type)) {
                removeView(transparentTitleLayout);
                transparentTitleLayout = new FrameLayout(act);
                LayoutParams overlayParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                addView(transparentTitleLayout, overlayParams);

                transparentTitleLayout.addView(view, titleParams);
            } else {
                // Clears the previous title so only one title view stays in the container.
                titleContainer.removeAllViews();
                titleContainer.addView(view, titleParams);
            }
        } else {
            btnClose.setVisibility(VISIBLE);
        }

        if(!webViewInfo.isShowLoading()) {

            btnClose.setVisibility(GONE);
        }

    }

    /**
     * Builds the title view from webViewInfo and attaches the click listener that forwards button
     * clicks to the page.
     */
    private ITitleView getITitleView(HyWebViewInfo webViewInfo) {
        ParseTitleView parseTitleView = new ParseTitleView(this);
        ITitleView iTitleView = parseTitleView.start(act, webViewInfo);
        iTitleView.setTitleListener(new MyTitleListener());
        return iTitleView;
    }

    /**
     * Handles title button clicks: "share" opens a share dialog filled with the page's current
     * title and URL; any other button is sent to the page under both "navigation.click" and
     * "navigator.onClick", with no response callback.
     */
    class MyTitleListener implements TitleListener {
        @Override
        public void onClick(JSONObject jsonObject) {
            String action = jsonObject.getString("button");
            if("share".equals(action)) {
                new NewHyShareDialog.Build().setTitle(webView.getTitle())
                        .setHyWebView(webView.getHyIWebView())
                        .setUrl(webView.getUrl()).build().share(act);
            }else {
                requestTo(webView.getHyIWebView(), "navigation.click", null, jsonObject);
                requestTo(webView.getHyIWebView(), "navigator.onClick", null, jsonObject);
            }
        }
    }

    public int getOpenAnimate() {
        return this.openAnimate;
    }

    public int getExitAnimate() {
        return this.exitAnimate;
    }

    public String getName() {
        return webViewInfo.getName();
    }

    @Override
    public String getUrl() {
        return webViewInfo.getUrl();
    }

    /**
     * Method "1" sends a POST whose body is the post data's bytes (empty when it is null); any
     * other method, including empty, loads the URL with GET.
     */
    public void loadUrl() {
        String method = webViewInfo.getMethod();
        if (!TextUtils.isEmpty(method) && method.equals("1")) {
            String query = webViewInfo.getPostData();
            if (query == null) {
                query = "";
            }
            webView.postUrl(webViewInfo.getUrl(), query.getBytes());
        } else {
            webView.loadUrl(webViewInfo.getUrl());
        }
        StatisticsUtil.webViewLoadUrlInit(webViewInfo.getUrl());


    }

    public HyLoadingWebView getHyLoadingView() {
        return webView;
    }


    @Override
    public IHyWebView getHyIWebView() {
        return getHyLoadingView().getHyIWebView();
    }

    public void addFilter(IFilter filter) {
        webView.addFilter(filter);
    }

    public void removeFilter(IFilter filter) {
        webView.removeFilter(filter);
    }

    /**
     * Measures each page load: the start time is recorded when loading starts and logged as
     * elapsed time when it stops.
     */
    private class HyWebViewStateImpl extends AbstractWebViewState {

        private long start;

        @Override
        public void onPageStarted(IHyWebView view, String url) {
            start = System.currentTimeMillis();
            LogUtil.i("HyLog", " onPageStarted " + start + ", url = " + url);

        }

        @Override
        public void onPageStopped(IHyWebView view, String url) {
            LogUtil.i("HyLog", " onPageStopped " + "useTime = " +  (System.currentTimeMillis() - start) + ", url = " + url);
            // Each finished load fires onBeforeShow then onShow, so page status listeners hear of
            // the show in that order.
            HyView.this.onBeforeShow();
            HyView.this.onShow();
        }

        @Override
        public void onReceivedError(IHyWebView view, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * Every action goes to the loading view handler first, then through the chain below; actions
     * not listed here are left to that handler alone.
     */
    @Override
    public void receive(String action, Object data) {

        if(loadingViewPluginHandler != null) {
            loadingViewPluginHandler.receive(action, data);
        }


        // Refresh data that is not a JSONObject is ignored.
        if ("navigation.refresh".equals(action) || "navigator.refresh".equals(action)) {

            if (data != null && data instanceof JSONObject) {
                dispatchRefresh((JSONObject) data);
            }
        }
        else if ("webview.open".equals(action) || "webview.push".equals(action)) {

            if (data != null && data instanceof JSONObject) {
                // The open request is passed to the activity as a JSON string.
                act.openFromApi(((JSONObject) data).toJSONString());
            }

        }else if (action.equals("webview.back")) {

            String name = null;
            JSONObject forResultData = null;
            if(data != null) {

                try {

                    if (data instanceof JSONObject) {

                        JSONObject json = (JSONObject) data;
                        name = json.getString("name");
                        forResultData = json.getJSONObject("data");
                    }
                }catch (Exception e) {

                }
            }

            if(TextUtils.isEmpty(name)) {

                act.goBack(forResultData, false);
            }else {

                // Result data is passed on as a JSON string, or "" when there is none.
                backToWebViewByName(name, forResultData == null ? "" : forResultData.toJSONString());
            }

        }else if (action.equals("webview.close")) {

            String name = null;
            JSONObject forResultData = null;
            if(data != null) {

                try {

                    if (data instanceof JSONObject) {

                        JSONObject json = (JSONObject) data;
                        name = json.getString("name");
                        forResultData = json.getJSONObject("data");
                    }
                }catch (Exception e) {

                }
            }

            // Unlike back, close always goes through closeToWebViewByName, even when name is null.
            closeToWebViewByName(name, forResultData == null ? "" : forResultData.toJSONString());

        } else if ("navigation.display".equals(action)) {

            // Expects data to be a JSONObject with an "id"; id is used for every reply below.
            JSONObject jsonObjectAll =  (JSONObject)data;
            String id = jsonObjectAll.getString("id");

            JSONObject dataJson = jsonObjectAll.getJSONObject("data");
            if(dataJson == null) {

                responseError(id, 10004, "参数错误", null);
                return;
            }

            JSONObject jsonObject = dataJson;
            if(!jsonObject.containsKey("action")) {

                responseError(id, 10004, "参数错误", null);
                return;
            }

            String actionStr = jsonObject.getString("action");
            String animate = jsonObject.getString("animate");
            // Defaults: animate "none" and time 0.4 seconds; a null "time" keeps the default.
            animate = TextUtils.isEmpty(animate) ? "none" : animate;
            float time = 0.4f;
            if(jsonObject.containsKey("time")) {
                Float timeTemp = jsonObject.getFloat("time");

                time = timeTemp == null ? time : timeTemp;
            }

            if(iTitleView == null || iTitleView.getTitleView() == null) {

                responseError(id, -1, "没有Header", null);
                return;
            }

            View view = iTitleView.getTitleView();
            // A request that arrives while the header is still moving is rejected with 10012
            // instead of starting a second animation.
            if(animationStatus.getStatus().equals("willHide") || animationStatus.getStatus().equals("willShow")) {

                responseError(id, 10012, "进行中...", null);
                return;
            }
            if("show".equals(actionStr)) {

                // A header that is VISIBLE or INVISIBLE counts as shown, so only a GONE header is
                // revealed.
                if(view.getVisibility() == View.GONE) {

                    // Time 0 or animate "none" shows the header at once; otherwise time is turned
                    // into a duration, e.g. 0.25 gives 250 ms.
                    if("none".equals(animate) || Float.compare(time, 0.0f) == 0) {

                        view.setVisibility(View.VISIBLE);
                        animationStatus.setStatus("none");
                        responseSuccess(id, null);
                    }else if("movetop".equals(animate) || "moveFromTop".equals(animate)) {

                        int duration = (int)(time * 1000);
                        // The animated path sends no reply here; it passes the id and
                        // animationStatus to AnimationTool.
                        AnimationTool.showHeader(this, view, duration, id, animationStatus);
                    }else {

                        responseError(id, 10004, "参数错误", null);
                    }
                }else {

                    responseSuccess(id, null);
                }
            }else if("hide".equals(actionStr)) {

                // Only a VISIBLE header is hidden; a GONE or INVISIBLE header gets an immediate
                // success.
                if(view.getVisibility() == View.VISIBLE) {
                    if("none".equals(animate) || Float.compare(time, 0.0f) == 0) {

                        view.setVisibility(View.GONE);
                        animationStatus.setStatus("none");
                        responseSuccess(id, null);
                    }else if("movetop".equals(animate) || "moveFromTop".equals(animate)) {

                        int duration = (int)(time * 1000);
                        AnimationTool.hideHeader(this, view, duration, id, animationStatus);
                    }else {

                        responseError(id, 10004, "参数错误", null);
                    }
                }else {
                    responseSuccess(id, null);
                }

            }else {

                responseError(id, 10004, "参数错误", null);
            }

        }else if("navigation.displayStatus".equals(action)) {

            JSONObject jsonObject = new JSONObject();
            String status = null;
            JSONObject jsonObjectAll =  (JSONObject)data;
            String id = jsonObjectAll.getString("id");
            // With no animation running the answer comes from the view itself; an INVISIBLE header
            // leaves status null.
            if(animationStatus.getStatus().equals("none")) {

                if(iTitleView == null) {

                    responseError(id, -1, "没有Header", null);
                    return;
                }

                View view = iTitleView.getTitleView();
                if(view == null) {

                    responseError(id, -1, "没有Header", null);
                    return;
                }

                if(view.getVisibility() == GONE ) {
                    status = "hidden";
                } else if (view.getVisibility() == VISIBLE) {
                    status = "showed";
                }
            }else if(animationStatus.getStatus().equals("willShow")) {

                status = "showing";
            }else if(animationStatus.getStatus().equals("show")) {

                status = "showed";
            }else if(animationStatus.getStatus().equals("willHide")) {

                status = "hiding";
            }else if(animationStatus.getStatus().equals("hide")) {

                status = "hidden";
            }
            jsonObject.put("status", status);
            responseSuccess(id, jsonObject);

        } else if ("showOptionMenu".equals(action)) {
            View view = getOptionMenu();
            if (view != null) {
                // Hiding uses INVISIBLE, so the menu keeps its space in the title layout.
                view.setVisibility(View.VISIBLE);
            }

        } else if ("hideOptionMenu".equals(action)) {
            View view = getOptionMenu();
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Protected, so subclasses can replace how back-by-name navigation is done.
     */
    protected void backToWebViewByName(String name, String hydata) {

        HyActivityManager.getInstance().backToWebViewByName(act, name, hydata);
    }

    protected void closeToWebViewByName(String name, String closeData) {

        HyActivityManager.getInstance().closeToWebViewByName(name, closeData);

    }
    //刷新数据，主要是刷新TITLE
    private void dispatchRefresh(JSONObject data) {
        if ("navibar-none".equals(webViewInfo.getNavibarType())) {
            return;
        }
        ITitleView currentITitleView = iTitleView;
        //带data的是标准格式的数据，用来更新title
        if (data.containsKey("data")) {
            JSONObject barOptions = data.getJSONObject("data");
            // A new title is built when the options name a title or when there is no current title
            // yet.
            if ((barOptions.containsKey("title")) || iTitleView == null) {
                JSONObject titleJson = barOptions.getJSONObject("title");
                final String style = titleJson.getString("style");
                if ("segment".equalsIgnoreCase(style)) {
                    iTitleView = new SegmentTitleView();
                    JSONArray array = titleJson.getJSONArray("segments");
                    // A segment title needs at least two segments; otherwise the current title is
                    // put back and an exception is thrown.
                    if (array.size() < 2) {
                        // segment 至少需要两个tab
                        iTitleView = currentITitleView;
                        throw new RuntimeException("segment tab 不能少于两个");
                    }
                } else {
                    iTitleView = new NormalTitleView();
                }
                // For top-level classes the two names match, so this compares title types; e.g. a
                // NormalTitleView refreshed with style "segment" is replaced, but only if the
                // current title is not GONE.
                if (!iTitleView.getClass().getName().equals(currentITitleView.getClass().getCanonicalName())) {
                    //两个类型不一样，当前的title刷新失败，换成新的title
                    refreshFailed(currentITitleView);

                    iTitleView.setTitleListener(new MyTitleListener());
                    iTitleView.setParam(act, barOptions, TypefacesFactory.getHyTtf(act.getApplicationContext()));
                    setTitle(iTitleView, webViewInfo);
                } else {
                    iTitleView = currentITitleView;
                    // Same type: the existing title refreshes in place with the full data, and the
                    // new instance is dropped.
                    currentITitleView.refresh(data);
                }
            } else {
                //没有title 则刷新当前的titleView，当前是CQTitleView时换成普通title
                if (CQTitleView.class.getName().equals(currentITitleView.getClass().getCanonicalName())) {
                    refreshFailed(currentITitleView);
                    iTitleView = new NormalTitleView();
                    iTitleView.setTitleListener(new MyTitleListener());
                    iTitleView.setParam(act, barOptions, TypefacesFactory.getHyTtf(act.getApplicationContext()));
                    setTitle(iTitleView, webViewInfo);
                }
                iTitleView.refresh(data);
            }
        } else {
            dispatchRefresh2CQTitleView(data, currentITitleView);
        }
    }

    /**
     * A GONE title must not be replaced or refreshed: this restores currentITitleView as the
     * current title and throws, which aborts the caller and propagates out of receive.
     */
    private void refreshFailed(ITitleView currentITitleView) {
        //如果当前的title是GONE的状态则刷新失败，抛出异常。
        if (currentITitleView.getTitleView().getVisibility() == GONE) {
            iTitleView = currentITitleView;
            throw new RuntimeException();
        }
    }

    /**
     * Data without "data" is in the classical format and is shown by a CQTitleView, built here
     * when the current title is of another type.
     */
    private void dispatchRefresh2CQTitleView(JSONObject data, ITitleView currentITitleView) {
        if (!(currentITitleView instanceof CQTitleView)) {
            refreshFailed(currentITitleView);
            iTitleView = new CQTitleView(this);
            iTitleView.setTitleListener(new MyTitleListener());
            //默认添加type参数
            data.put("type", "classical-blue");
            iTitleView.setParam(act, data, TypefacesFactory.getHyTtf(act.getApplicationContext()));
            setTitle(iTitleView, webViewInfo);
            iTitleView.refresh(data);
        } else {
            // Even when already a CQTitleView, a GONE title aborts the refresh.
            refreshFailed(currentITitleView);
            iTitleView.refresh(data);
        }
    }

    /**
     * Only a BrowserTitle has the option menu, found by its right-side view id; every other title,
     * or no title view, gives null.
     */
    private View getOptionMenu() {

        if (iTitleView == null) {
            return null;
        }

        View view = iTitleView.getTitleView();

        if (view == null) {
            return null;
        }

        if (iTitleView instanceof BrowserTitle) {
            return view.findViewById(R.id.browser_right);
        }

        return null;
    }

    public void onBeforeShow() {

        Set<IHyPageStatus> pageStatuses = webView.getHyIWebView().getHyPageStatusSet();
        for (IHyPageStatus listener : pageStatuses) {
            listener.onBeforeShow();
        }
    }

    /**
     * The show message is sent to the page before the listeners are called; onHide does the same
     * for hide.
     */
    public void onShow() {
        SendMessageUtil.sendShowMessage(webView.getHyIWebView());

        Set<IHyPageStatus> pageStatuses = webView.getHyIWebView().getHyPageStatusSet();
        for (IHyPageStatus listener : pageStatuses) {
            listener.onShow();
        }
    }

    public void onBeforeHide() {
        Set<IHyPageStatus> pageStatuses = webView.getHyIWebView().getHyPageStatusSet();
        for (IHyPageStatus listener : pageStatuses) {
            listener.onBeforeHide();
        }
    }

    public void onHide() {
        SendMessageUtil.sendHideMessage(webView.getHyIWebView());

        Set<IHyPageStatus> pageStatuses = webView.getHyIWebView().getHyPageStatusSet();
        for (IHyPageStatus listener : pageStatuses) {
            listener.onHide();
        }

    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void onDestroy() {
        webView.onDestory();
    }

    /**
     * Null entries in the page status set are skipped here, unlike in the show and hide callbacks.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Set<IHyPageStatus> pageStatuses = webView.getHyIWebView().getHyPageStatusSet();
        for (IHyPageStatus listener : pageStatuses) {
            if(listener != null) {
                listener.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void requestTo(IHyWebView hyWebView, String action, INativeResponse iNativeResponse, JSONObject data) {

        webView.requestTo(hyWebView, action, iNativeResponse, data);
    }

    public void sendTo(IHyWebView hyWebView, String action, JSONObject data) {

        webView.sendTo(hyWebView, action, data);
    }

    public void sendTo(IHyWebView hyWebView, String action, JSONObject data, String javascriptCode) {

        webView.sendTo(hyWebView, action, data, javascriptCode);
    }


    /**
     * The project is looked up by hybridId on each reply; with no project the reply is dropped. A
     * success always uses code -10000 and an empty message.
     */
    public void responseSuccess(String id, JSONObject data) {

        Project project = ProjectManager.getInstance().getProject(webViewInfo.getHybridId());

        if(project != null) {

            IBridge bridge = project.getBridge();
            bridge.response(webView.getHyIWebView(), id, true, -10000, "", data);
        }
    }

    public void responseError(String id, int errcode, String errmsg, JSONObject data) {

        Project project = ProjectManager.getInstance().getProject(webViewInfo.getHybridId());

        if(project != null) {

            IBridge bridge = project.getBridge();
            bridge.response(webView.getHyIWebView(), id, false, errcode, errmsg, data);
        }
    }

    /**
     * Changes the close button only when a title exists but has no view or a GONE view; before any
     * title is set, loading events leave the button as it is.
     */
    private void hideLoadingBackBt() {

        if(iTitleView != null && (iTitleView.getTitleView() == null || iTitleView.getTitleView().getVisibility() == GONE)){

            if(btnClose.getVisibility() == VISIBLE) {

                btnClose.setVisibility(GONE);
            }
        }
    }

    private void showLoadingBackBt() {

        if(iTitleView != null && (iTitleView.getTitleView() == null || iTitleView.getTitleView().getVisibility() == GONE)) {

            if(btnClose.getVisibility() == GONE) {

                btnClose.setVisibility(VISIBLE);
            }
        }
    }

}
