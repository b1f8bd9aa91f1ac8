/*
 * Drives a hybrid web screen for an Android activity: the activity forwards its lifecycle, result,
 * permission and back events here, and the processor relays them to a stack of HyView pages held
 * by HyActivityHelper. On first creation it registers a new ActivityItem with HyActivityManager
 * and opens a page from the "params" extra; on recreation it looks the item up by the saved "_id"
 * and rebuilds its web views. Back handling goes through BackEventHandler, then navigates inside
 * the page, pops a page, or finishes the activity with a result built from JSON data. onCreate
 * must run first, since it sets the activity, helper and activityItem that the other methods use.
 */
package com.lantalio.hy.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.browser.base.R;
import com.lantalio.hy.browser.util.ListenerQpUtil;
import com.lantalio.hy.browser.view.HyView;
import com.lantalio.hy.context.IHyPageStatus;
import com.lantalio.hy.env.HyEnvManager;
import com.lantalio.hy.hywebview.HyLoadingWebView;
import com.lantalio.hy.hywebview.HyWebViewInfo;
import com.lantalio.hy.res.Listener.QpDownloadManager;
import com.lantalio.hy.util.BackEventHandler;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.WebViewAttributeParseUtil;
import com.lantalio.hy.util.animation.HyAnimationUtil;
import com.lantalio.hy.util.scheme.SchemeDispatcherControler;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class HyWebBaseProcessorImpl implements IHyWebBaseProcessor {

    private HyWebBaseActivity hyWebBaseActivity;
    private FrameLayout layout;
    /**
     * Holds the page stack; it stays null until onCreate runs.
     */
    private HyActivityHelper helper = null;

    /**
     * A no-argument Handler binds to the looper of the thread that creates this object; it is
     * given to ListenerQpUtil for page loads, and a page's pending load is removed from it on
     * back.
     */
    private Handler handler = new Handler();

    // 退出动画
    private int exitAnimate = HyAnimationUtil.getInstance().slideOutRight();

    /**
     * Id returned by ListenerQpUtil.loadUrl for the most recently opened page; each open
     * overwrites it, and goBack unregisters the download listener under this id.
     */
    private String listenerHybridid;
    private Bundle myBundle;
    /**
     * Record shared with HyActivityManager that carries the id, the pause state and the web views
     * to rebuild after recreation.
     */
    private HyActivityManager.ActivityItem activityItem;

    private BackEventHandler backEventHandler = new BackEventHandler();

    @Override
    public void onCreate(Bundle savedInstanceState, HyWebBaseActivity hyWebBaseActivity) {
        this.hyWebBaseActivity = hyWebBaseActivity;
        LogUtil.i("TEST", "ActivityName=" + getClass().getName());
        hyWebBaseActivity.setContentView(R.layout.atom_browser_webactivity_layout);
        layout = (FrameLayout) hyWebBaseActivity.findViewById(R.id.atom_browser_layout);
        helper = new HyActivityHelper(layout, hyWebBaseActivity);

        Bundle myBundle;
        // Saved state is preferred over the intent so that a recreated activity sees the "_id"
        // written in onSaveInstanceState instead of reopening from "params".
        if(savedInstanceState == null) {
            myBundle = hyWebBaseActivity.getIntent().getExtras();
        } else {
            myBundle = savedInstanceState;
        }
        if(myBundle == null) {
            myBundle = new Bundle();
        }

        // A non-empty "_id" means recreation; if the manager no longer holds that item, there is
        // nothing to restore and the activity finishes.
        String id = myBundle.getString("_id");
        if (!TextUtils.isEmpty(id)) {
            activityItem = HyActivityManager.getInstance().getActivityItem(id);
            if(activityItem != null) {
                activityItem.isPause = false;
                // Points the surviving item at the new activity instance.
                activityItem.activity = hyWebBaseActivity;
                restoreWebviews(activityItem.hyWebViews);
            } else {
                hyWebBaseActivity.finish();
                return;
            }
        } else {
            // A fresh item is registered with the manager before any page opens.
            activityItem = new HyActivityManager.ActivityItem();
            activityItem.activity = hyWebBaseActivity;
            HyActivityManager.getInstance().addActivityItem(activityItem);

            String params = myBundle.getString("params");
            // Without "params" there is no page to show, so the activity finishes; otherwise open
            // type is handled only after the first page is added.
            if (!TextUtils.isEmpty(params)) {
                openFromActivity(params);
                dealOpenType(myBundle);
            } else {
                hyWebBaseActivity.finish();
                return;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The item is left in the manager and only its id is saved, so onCreate can find it again.
        activityItem.isPause = true;
        outState.putString("_id", activityItem.id);
    }

    private void restoreWebviews(LinkedList<HyWebViewInfo> webViewInfos) {
        // The saved infos are copied and the live list emptied before the loop, so the loop reads
        // from the copy and not from the list being cleared; pages are rebuilt in their saved
        // order.
        LinkedList<HyWebViewInfo> copy = new LinkedList<HyWebViewInfo>();
        copy.addAll(webViewInfos);
        int size = copy.size();
        webViewInfos.clear();

        for(int i=0; i< size; i++) {
            HyView hyView = new HyView(hyWebBaseActivity);
            HyWebViewInfo webViewInfo = hyView.getWebViewInfo();
            // Each saved info is copied into a fresh HyView, parsed and loaded before being pushed
            // onto the helper.
            copy.get(i).copyTo(webViewInfo);
            hyView.parseWebViewInfo();
            hyView.loadUrl();
            helper.add(hyView);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Intents without extras are ignored; otherwise the current page's status listeners get
        // the intent before the open type is applied.
        if(bundle != null) {
            sentHyViewIntent(intent);
            dealOpenType(bundle);
        }
    }

    private void sentHyViewIntent(Intent intent) {
        HyView hyView = helper.getCurrentHyView();
        if(hyView != null){
            Set<IHyPageStatus> hyPageStatuses = hyView.getHyLoadingView().getHyIWebView().getHyPageStatusSet();
            for(IHyPageStatus status: hyPageStatuses) {
                status.onNewIntent(intent);
            }
        }
    }

    private void dealOpenType(Bundle bundle) {
        int openType = bundle.getInt(HyWebBaseActivity.OPEN_TYPE, HyWebBaseActivity.OPEN_TYPE_DEFAULT);
        switch (openType) {
            /*
              页面后退到指定位置
             */
            case HyWebBaseActivity.OPEN_TYPE_BACK:
                // Pops back to the page named "name", passing the optional "hydata" JSON string;
                // without "name" nothing happens, and every other open type is ignored.
                if(bundle.containsKey("name")) {
                    String hydata = null;
                    if(bundle.containsKey("hydata")) {
                        hydata = bundle.getString("hydata");
                    }
                    backTo(bundle.getString("name"), hydata);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // After removal, a later lookup by this item's id finds nothing and onCreate finishes.
        helper.destroy();
        HyActivityManager.getInstance().removeActivityItem(activityItem);
    }

    @Override
    public void onStart() {
        // Cookies are synced before pages are told they are showing; the before-show and show
        // calls run in that order, and a failure is only logged so the lifecycle continues.
        HyWebSynCookieUtil.synCookie();
        try {
            activityItem.isPause = false;
            helper.notifyBeforeShow();
            helper.notifyShow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRestart() {
        //empty body
    }

    @Override
    public void onResume() {
        //empty body
    }

    @Override
    public void onPause() {
        //empty body
    }

    @Override
    public void onStop() {
        try {
            // Mirrors onStart: before-hide is sent before hide, and exceptions are logged.
            helper.notifyBeforeHide();
            helper.notifyHide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        HyView hyView = helper.getCurrentHyView();
        if (hyView != null) {
            // Only the page on top receives the result.
            hyView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        HyView hyView = helper.getCurrentHyView();
        if (hyView != null) {
            Set<IHyPageStatus> hyPageStatuses = hyView.getHyLoadingView().getHyIWebView().getHyPageStatusSet();
            for (IHyPageStatus status : hyPageStatuses) {
                // Null listener entries are skipped.
                if (status != null)
                    status.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void hideSoftInput() {
        try {
            InputMethodManager im = (InputMethodManager) hyWebBaseActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The catch also covers the case where no view has focus and getCurrentFocus returns
            // null.
            im.hideSoftInputFromWindow(hyWebBaseActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            //empty body
        }
    }

    @Override
    public void goBack(JSONObject data, boolean gobackFlag) {
        LogUtil.i("TEST", "onBackPressed goBack");
        LogUtil.i("TEST", "onBackPressed goBack time="+System.currentTimeMillis());

        hideSoftInput();
        HyView currentHyView = helper.getCurrentHyView();
        // With gobackFlag true and web history available, back stays inside the current page's
        // history.
        if(gobackFlag && currentHyView != null && currentHyView.canGoBack()) {
            HyLoadingWebView hyLoadingWebView = currentHyView.getHyLoadingView();
            if(hyLoadingWebView != null) {
                hyLoadingWebView.goBack();
            }
        } else {
            if(currentHyView != null) {
                // Otherwise the leaving page's pending load is removed and the download listener
                // of the last opened page is unregistered.
                ListenerQpUtil.removeLoadRunnable(handler, currentHyView.getUrl());
            }
            QpDownloadManager.getInstance().unRegisterQpDownloadListener(listenerHybridid);

            // When helper.back() returns false the activity finishes with a result; when true, the
            // page now on top is told its target closed and gets the data.
            if(!helper.back()) {
                // Read again after helper.back(), because the top page may have changed.
                currentHyView = helper.getCurrentHyView();
                if(currentHyView != null) {
                    Intent intent = new Intent();
                    // The result is RESULT_OK whenever data is non-null, even an empty object.
                    // Each entry becomes a typed extra: BigDecimal is sent as a double (1.50
                    // becomes 1.5), and any other type is sent as its string form (a null value
                    // as a null string). The whole object is also added as "hydata".
                    if(data != null) {
                        for(Map.Entry<String, Object> entry: data.entrySet()) {
                            Class<?> clazz = entry.getValue() == null ? null : entry.getValue().getClass();
                            if(clazz == Integer.class) {
                                intent.putExtra(entry.getKey(), (Integer)entry.getValue());
                                LogUtil.e("dev.user", "---------" + entry.getKey() + ":" + entry.getValue());
                            } else if(clazz == String.class) {
                                intent.putExtra(entry.getKey(), (String)entry.getValue());
                                LogUtil.e("dev.user", "---------" + entry.getKey() + ":" + entry.getValue());
                            } else if(clazz == BigDecimal.class) {
                                intent.putExtra(entry.getKey(), ((BigDecimal) entry.getValue()).doubleValue());
                                LogUtil.e("dev.user", "---------" + entry.getKey() + ":" + entry.getValue());
                            } else if(clazz == Boolean.class) {
                                intent.putExtra(entry.getKey(), (Boolean)entry.getValue());
                                LogUtil.e("dev.user", "---------" + entry.getKey() + ":" + entry.getValue());
                            } else {
                                intent.putExtra(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
                                LogUtil.e("dev.user", "---------" + entry.getKey() + ":" + entry.getValue());
                            }
                        }
                        intent.putExtra("hydata", data.toJSONString());
                        LogUtil.e("dev.user", "---------" + "hydata:" + data.toJSONString());
                    }
                    hyWebBaseActivity.setResult(data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, intent);
                    // The current page's exit animation replaces the slideOutRight default; with
                    // no current page the default is kept.
                    exitAnimate = currentHyView.getExitAnimate();
                }

                hyWebBaseActivity.finish();

                // Runs after finish: no enter animation, and exitAnimate for the leaving screen.
                hyWebBaseActivity.overridePendingTransition(0, exitAnimate);
            } else {
                targetClosed(data);
            }
        }
    }

    private void targetClosed(JSONObject data) {
        HyView currentHyView = helper.getCurrentHyView();
        if(currentHyView != null) {
            // Two messages go to the top page in order: "webview.targetClosed" with no data, then
            // "webview.onReceiveData" with data, which may be null.
            currentHyView.sendTo(currentHyView.getHyLoadingView().getHyIWebView(), "webview.targetClosed", null);
            currentHyView.sendTo(currentHyView.getHyLoadingView().getHyIWebView(), "webview.onReceiveData", data);
        }
    }

    // onCreate处理
    private void openFromActivity(String params) {
        HyView hyView = new HyView(hyWebBaseActivity);
        HyWebViewInfo webViewInfo = hyView.getWebViewInfo();
        // Here params is parsed as a scheme string; the first page is added without animation and
        // the screen orientation is then applied from its info.
        webViewInfo.setFrameType(1);
        WebViewAttributeParseUtil.parseHyScheme(webViewInfo, params);
        WebViewAttributeParseUtil.parseNotLoadingHasRes(webViewInfo);
        hyView.parseWebViewInfo();

        helper.setAnimationable(false);
        Resources res = hyWebBaseActivity.getResources();
        // The platform medium animation time is passed to ListenerQpUtil.loadUrl with the page.
        int duration = res.getInteger( android.R.integer.config_mediumAnimTime);
        helper.add(hyView);
        listenerHybridid = ListenerQpUtil.loadUrl(webViewInfo.getUrl(), handler, hyView, duration);
        handlerScreenOrientation(webViewInfo);
    }

    @Override
    public void openFromApi(String params) {
        try {
            JSONObject paramsJson = JSON.parseObject(params);
            // If the requested orientation differs from the current page's, a new activity is
            // launched instead; a parse failure is only logged and falls through to opening in
            // place.
            if(isNeedOpenNewActivity(paramsJson)) {
                startNewActivity(paramsJson);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        HyView hyView = new HyView(hyWebBaseActivity);
        HyWebViewInfo webViewInfo = hyView.getWebViewInfo();
        webViewInfo.setFrameType(1);
        // In this path params is parsed as attribute JSON, and the page is added with animation
        // enabled.
        WebViewAttributeParseUtil.parseWebViewAttributeJson(webViewInfo, params);
        WebViewAttributeParseUtil.parseNotLoadingHasRes(webViewInfo);
        hyView.parseWebViewInfo();

        helper.setAnimationable(true);
        Resources res = hyWebBaseActivity.getResources();
        int duration = res.getInteger( android.R.integer.config_mediumAnimTime);
        helper.add(hyView);
        listenerHybridid = ListenerQpUtil.loadUrl(webViewInfo.getUrl(), handler, hyView, duration);
    }

    private void startNewActivity(JSONObject paramsJson) throws UnsupportedEncodingException {
        String url = paramsJson.getString("url");
        // "url" is removed first so it is not appended twice; for url "a" and {"type":"x"} the
        // scheme is HY_SCHEME + "a&type=x".
        paramsJson.remove("url");

        StringBuilder schemeSB = new StringBuilder(HyWebBaseActivity.HY_SCHEME);
        schemeSB.append(url);
        for(String key: paramsJson.keySet())
            schemeSB.append("&").append(key).append("=").append(paramsJson.getString(key));
        // The launched activity's result returns through onActivityResult under
        // DEFAULT_REQUEST_CODE.
        SchemeDispatcherControler.getInstance().getHySchemeDispatcher().sendSchemeForResult(hyWebBaseActivity, schemeSB.toString(), HyWebBaseActivity.DEFAULT_REQUEST_CODE);
    }

    private boolean isNeedOpenNewActivity(JSONObject paramsJson) {
        // Compares the orientation requested by "type" and "orientation" with the one derived from
        // the current page's info.
        int orientation = getOrientation(paramsJson.getString("type"),
                paramsJson.getString("orientation"));
        // 获取当前webviewinfo
        HyView hyView = helper.getCurrentHyView();
        HyWebViewInfo currWebViewInfo = hyView.getWebViewInfo();
        int currOrientation = getOrientation(currWebViewInfo);

        return currOrientation != orientation;
    }

    private void handlerScreenOrientation(HyWebViewInfo webViewInfo) {
        int orientation = getOrientation(webViewInfo);
        // Only requests an orientation when it differs from the one already requested.
        if(hyWebBaseActivity.getRequestedOrientation() != orientation)
            hyWebBaseActivity.setRequestedOrientation(orientation);
    }

    /**
     * 获取screenOrientation
     */
    private int getOrientation(HyWebViewInfo webViewInfo) {
        return getOrientation(webViewInfo.getNavibarType(), webViewInfo.getOrientation());
    }

    private int getOrientation(String typeStr, String orientationStr) {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    private boolean isADBrowser(String type){
        return HyWebViewInfo.isADBrowser(type);
    }

    @Override
    public void onBackPressed() {
        // Passing true lets back step through in-page history first.
        onBackPressed(true);
    }

    @Override
    public void onBackPressed(boolean gobackFlag) {
        LogUtil.i("TEST", "onBackPressed");
        LogUtil.i("TEST", "onBackPressed time="+System.currentTimeMillis());
        HyView hyView = helper.getCurrentHyView();
        // BackEventHandler decides; if it calls back() on the result, goBack runs with null data,
        // so a finishing activity reports RESULT_CANCELED.
        backEventHandler.handle(hyView.getHyLoadingView().getHyIWebView(), new BackEventResult(gobackFlag));
    }


    /**
     * Carries the gobackFlag of one back press into the deferred goBack call.
     */
    class BackEventResult implements BackEventHandler.Result{
        private boolean gobackFlag = false;

        public BackEventResult(boolean gobackFlag){
                this.gobackFlag = gobackFlag;
        }

        @Override
        public void back() {
            goBack(null, gobackFlag);
        }
    }

    @Override
    public HyActivityManager.ActivityItem getActivityItem() {
        return activityItem;
    }

    @Override
    public void backTo(String name, String hydata) {
        // Pops to the named page, then notifies the new top page with the parsed hydata, or with
        // null when hydata is empty.
        helper.backTo(name);
        JSONObject data = null;
        if(!TextUtils.isEmpty(hydata)) {
            data = JSON.parseObject(hydata);
        }
        targetClosed(data);
    }

    @Override
    public void routerHandler(Object object) {
        // Only a JSONObject whose "handlerName" is "webview.close" is handled; anything else is
        // ignored.
        if(object instanceof JSONObject) {
            String handlerName = ((JSONObject) object).getString("handlerName");
            if("webview.close".equals(handlerName)) {
                close((JSONObject) object);
            }
        }
    }

    private void close(JSONObject closeJson) {
        final String pageName = closeJson.getString("pageName");
        final String closeData = closeJson.getString("closeData");
        JSONObject data = null;
        if(!TextUtils.isEmpty(closeData)) {
            data = JSON.parseObject(closeData);
        }
        // If the helper can close the named page, the new top page is notified; otherwise goBack
        // runs with gobackFlag false, skipping in-page history, so data becomes the activity
        // result if it finishes.
        if(helper.close(pageName)) {
            targetClosed(data);
        } else
            goBack(data, false);
    }

    /**
     * Returns null in a release environment, so callers there never get the helper.
     */
    HyActivityHelper __test_GetHyActivityHelper(){
        // WARNING, only for testing !!!
        if(HyEnvManager.getInstance().getHyEnv().isRelease())
            return null;

        return helper;
    }
}
