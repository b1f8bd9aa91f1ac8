/*
 * Wraps a HyWebView in a FrameLayout, forwards navigation and settings calls to it, and drives a
 * loading overlay from the page lifecycle. In init, a DefaultWebViewState is registered so that
 * page start, progress, stop and error events update the loading controller. That controller is
 * created lazily on first use. A LoadingViewPluginHandler sits between the web view and any
 * caller-supplied plugin handler. setProject must run before requestTo or sendTo, because the
 * bridge they use is only taken from the project there; until then both do nothing.
 */
package com.lantalio.hy.hywebview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.context.AbstractWebViewState;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.context.LoadingViewPluginHandler;
import com.lantalio.hy.context.PluginHandler;
import com.lantalio.hy.context.WebViewState;
import com.lantalio.hy.controller.AdLoadingViewController;
import com.lantalio.hy.controller.ILoadingViewController;
import com.lantalio.hy.controller.LoadingViewController;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.util.HyWebSynCookieUtil;

import java.util.ArrayList;
import java.util.List;

public class HyLoadingWebView extends FrameLayout {

    /**
     * Typed as the interface so every forwarding method works through IHyWebView; it is the same
     * object that init adds as the only child view.
     */
    private IHyWebView hyIWebView=null;

    private IBridge bridge=null;

    private HyWebViewInfo webViewInfo=null;

    /**
     * Stays null until getILoadingViewController or the deprecated getter first needs it; page
     * events reach it only through those getters.
     */
    private ILoadingViewController loadingViewController = null;

    /**
     * Created on the constructing thread, so the delayed hide runs on that thread's looper.
     */
    private Handler handler=new Handler();


    /**
     * Listeners are notified in the order they were added, and the same listener may appear more
     * than once.
     */
    private List<LoadingStatus> loadingStatusList=new ArrayList<>();

    private LoadingViewPluginHandler loadingViewPluginHandler=null;

    public HyLoadingWebView(Context context) {
        super(context);
        init(context);
    }

    public HyLoadingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HyLoadingWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HyLoadingWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public Project getProject(){
        return hyIWebView.getProject();
    }

    /**
     * The web view info must be read before DefaultWebViewState is registered, because that
     * state's callbacks read webViewInfo and go through getILoadingViewController.
     */
    private void init(Context context){
        HyWebView hyWebView = getHyWebView(context);
        addView(hyWebView,LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        hyIWebView=hyWebView;
        webViewInfo=hyWebView.getHyWebViewInfo();
        addWebViewState(new DefaultWebViewState());
        loadingViewPluginHandler=new LoadingViewPluginHandler(this);
        hyIWebView.setPluginHandler(loadingViewPluginHandler);
    }

    /**
     * Called from the constructor through init, so an override runs before a subclass's own fields
     * are initialised.
     */
    protected HyWebView getHyWebView(Context context){
        return new HyWebView(context);
    }

    /**
     * Registers the web view with the project and keeps the project's bridge; a null project
     * throws here.
     */
    public void setProject(Project project){
        project.addHyWebView(hyIWebView);
        this.bridge = project.getBridge();
        hyIWebView.setProject(project);
    }

    public void setPluginHandler(PluginHandler pluginHandler) {
        loadingViewPluginHandler.setPluginHandler(pluginHandler);
    }

    public String getTitle(){
        return hyIWebView.getTitle();
    }

    public PluginHandler getPluginHandler() {
        return loadingViewPluginHandler;
    }

    public String getInitData(){
        return webViewInfo.getInitData();
    }

    public void setInitData(String initData) {
        webViewInfo.setInitData(initData);
    }

    public void setUserAgent(String ua){
        hyIWebView.setUserAgent(ua);
    }

    public void setMixedContentMode(int mode) {
        hyIWebView.setMixedContentMode(mode);
    }

    public void setLoadviewType(String loadviewType){
        webViewInfo.setLoadViewModule(loadviewType);
    }

    /**
     * Chosen once: an AD browser gets AdLoadingViewController, otherwise the plain one. The alpha
     * override is applied only at creation, so later changes to the info's alpha are not picked
     * up.
     */
    public ILoadingViewController getILoadingViewController() {
        if (loadingViewController == null) {
            if (webViewInfo.isADBrowser()) {
                loadingViewController = new AdLoadingViewController(this,hyIWebView);
            } else {
                loadingViewController = new LoadingViewController(this,this);
            }
            setLoadingBackground(loadingViewController);
        }
        return loadingViewController;
    }

    private void setLoadingBackground(ILoadingViewController loadingViewController) {
        String alpha = webViewInfo.getLoadingViewAlpha();
        if (!TextUtils.isEmpty(alpha)) {
            String color = loadingViewController.getLoadingBackground();
            if (!TextUtils.isEmpty(color)) {
                loadingViewController.setLoadingBackground(changeAlpha(alpha, color));
            }
        }
    }

    /**
     * Assumes an "#AARRGGBB" colour: substring(3) drops "#" and the two alpha digits. For example,
     * alpha "0.5" with "#FFFFFFFF" gives "#80FFFFFF".
     */
    private String changeAlpha(String alpha, String color) {
        String hexString = AlphaParseToHex(alpha);
        color = "#" + hexString + color.substring(3);
        return color;
    }

    private String AlphaParseToHex(String alpha){
        // Rounds the alpha to two decimals before scaling to 0–255. For example, "0.333" becomes
        // 0.33, then 84.15, then 84, which is "54" in hex. A non-numeric string throws
        // NumberFormatException.
        double oldAlpha = (double) Math.round(Float.parseFloat(alpha) * 100) / 100;
        int newAlpha = (int) Math.round(255 * oldAlpha);
        String hexString = Integer.toHexString(newAlpha).toUpperCase();
        // Pads a single digit so the colour keeps eight hex digits; for example, 0.02 gives 5,
        // which becomes "05".
        if (hexString.length() == 1) {
            hexString = "0" + hexString;
        }
        return hexString;
    }

    /**
     * Unlike getILoadingViewController, it ignores the AD-browser flag when it creates the
     * controller.
     */
    @Deprecated
    public LoadingViewController getLoadingViewController() {
        if (loadingViewController == null) {
            loadingViewController = new LoadingViewController(this,this);
            setLoadingBackground(loadingViewController);
        }
        return (LoadingViewController)loadingViewController;
    }

    public void setHyBackgroundColor(int color) {
        hyIWebView.setBackgoundColor(color);
        setBackgroundColor(color);
    }

    /**
     * Non-javascript URLs get a cookie sync first so the request carries current cookies;
     * "javascript" URLs only run script and skip it.
     */
    public void loadUrl(String url){
        if(hyIWebView!=null){
            //判断是不是合法的js
            if(!url.startsWith("javascript")) {
                HyWebSynCookieUtil.synCookie();
            }
            hyIWebView.loadUrl(url);
        }
    }

    public IHyWebView getHyIWebView() {
        return hyIWebView;
    }

    public void postUrl(String url, byte[] params){
        if(hyIWebView!=null){
            //判断是不是合法的js
            if(!url.startsWith("javascript")) {
                HyWebSynCookieUtil.synCookie();
            }
            hyIWebView.postUrl(url, params);
        }
    }

    public void addFilter(IFilter webFilter) {
        hyIWebView.addFilter(webFilter);
    }

    public void removeFilter(IFilter webFilter) {
        hyIWebView.removeFilter(webFilter);
    }

    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                                    String encoding, String historyUrl){
        hyIWebView.loadDataWithBaseURL(baseUrl,data,mimeType,encoding,historyUrl);
    }

    public void setDebugable(boolean flag){
        hyIWebView.setDebugable(flag);
    }

    public void reload(){
        hyIWebView.reload();
    }

    public boolean canGoBack(){
        return hyIWebView.canGoBack();
    }

    public void goBack(){
        hyIWebView.goBack();
    }

    public boolean canGoForward(){
        return hyIWebView.canGoForward();
    }

    public void goForward(){
        hyIWebView.goForward();
    }

    public void setLayerType(int layerType, Paint paint){
        hyIWebView.setLayerType(layerType,paint);
    }

    public void setCacheMode(int cacheMode){
        hyIWebView.setCacheMode(cacheMode);
    }

    /**
     * Unregisters from the project before destroying the web view, so the project holds no
     * destroyed view.
     */
    public void onDestory(){
        if(hyIWebView!=null&&hyIWebView.getProject()!=null){
            hyIWebView.getProject().removeHyWebView(hyIWebView);
        }
        hyIWebView.onDestory();

    }

    public boolean onNewIntent(Intent intent){
        return hyIWebView.onNewIntent(intent);
    }


    public void clearViewState(){
        hyIWebView.clearViewStatus();
    }

    public void addWebViewState(WebViewState webViewState){
        hyIWebView.addWebViewState(webViewState);
    }

    public void removeWebViewState(WebViewState webViewState){
        hyIWebView.removeWebViewState(webViewState);
    }

    public void appendUserAgent(String userAgent){
        hyIWebView.appendUserAgent(userAgent);
    }

    public String getUrl() {
        return hyIWebView.getUrl();
    }

    public String getOriginalUrl() {
        return hyIWebView.getOriginalUrl();
    }

    /**
     * Before setProject the bridge is null, so the request is silently dropped and the response
     * never gets start or receive.
     */
    public void requestTo(IHyWebView hyIWebView, String nativeName, INativeResponse response,
                          JSONObject params) {
        if (bridge != null) {
            bridge.requestTo(hyIWebView, nativeName, response, params);
        }
    }

    public void sendTo(IHyWebView hyIWebView, String nativeName, JSONObject params) {
        if (bridge != null) {
            bridge.sendTo(hyIWebView, nativeName, params);
        }
    }

    public void sendTo(IHyWebView hyIWebView, String nativeName, JSONObject params, String javascriptCode) {
        if (bridge != null) {
            bridge.sendTo(hyIWebView, nativeName, params, javascriptCode);
        }
    }



    /**
     * Waits 200 ms before hiding, and fetches the controller inside the runnable, which creates it
     * if it does not exist yet.
     */
    private void hideLoading(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getILoadingViewController().hideLoding();
            }
        },200);
    }


    /**
     * External observers of the loading overlay; they are called only through the two notify
     * methods below.
     */
    public interface LoadingStatus{

        void show();

        void hide();
    }

    public void addLoadingStatusListener(LoadingStatus loadingStatus){
        loadingStatusList.add(loadingStatus);
    }

    public void removeLoadingStatusListener(LoadingStatus loadingStatus){
        loadingStatusList.remove(loadingStatus);
    }

    /**
     * A listener that adds or removes listeners during this loop makes the ArrayList iteration
     * throw ConcurrentModificationException.
     */
    public void notifyLoadingStatusShow(){
        for(LoadingStatus loadingStatus:loadingStatusList){
            loadingStatus.show();
        }
    }

    public void notifyLoadingStatusHide(){
        for(LoadingStatus loadingStatus:loadingStatusList){
            loadingStatus.hide();
        }
    }



    /**
     * Used in "hold" mode: the page is asked through "loadingview.close" whether the overlay
     * should stay. If no answer arrives within 500 ms, the timeout hides the overlay anyway, and
     * any later answer is ignored.
     */
    private class LoadingCloseEvent implements INativeResponse {

        @Override
        public void start() {
            closeLoadingRunnable=new CloseLoadingRunnable();
            this.handler.postDelayed(closeLoadingRunnable, 500);
        }

        @Override
        public void receive(JSONObject json) {
            // A late reply after the timeout, or an empty reply, must not hide again or cancel
            // anything.
            if(isTimeOut||json==null){
                return;
            }
            this.handler.removeCallbacks(closeLoadingRunnable);
            // fastjson's getBooleanValue gives false when "data" is missing, so only an explicit
            // true keeps the overlay visible.
            if(!json.getBooleanValue("data")){
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                    }
                });
            }
        }

        /**
         * Each event object has its own handler, so removeCallbacks cancels only its own timeout.
         */
        private Handler handler = new Handler();

        private CloseLoadingRunnable closeLoadingRunnable;
        private boolean isTimeOut = false;
        class CloseLoadingRunnable implements Runnable {

            @Override
            public void run() {
                isTimeOut = true;
                hideLoading();
            }
        }
    }

    /**
     * Ties the web view's lifecycle to the loading controller; the error flag stops a failed page
     * from hiding its failure view when loading stops.
     */
    private class DefaultWebViewState extends AbstractWebViewState{

        private boolean isOnReceivedError=false;

        /**
         * Clears the previous page's error and re-arms the overlay, so each navigation can show
         * loading again.
         */
        public void onPageStarted(IHyWebView webView, String url) {
            isOnReceivedError=false;
            getILoadingViewController().canShowLoadingAgain();
            getILoadingViewController().setLoadingState();
        }

        @Override
        public void onPageStopped(IHyWebView webView, String url) {
            // After onReceivedError, the failed state stays on screen instead of being hidden.
            if(!isOnReceivedError) {
                if("hold".equals(webViewInfo.getLoadViewModule())){
                    // Passes this view's own hyIWebView, not the webView argument, so the bridge
                    // call is routed to this wrapper's page.
                    requestTo(hyIWebView, "loadingview.close", new LoadingCloseEvent(), null);
                }else{
                    hideLoading();
                }
            }
        }

        @Override
        public void onProgressChanged(IHyWebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            getILoadingViewController().setProgress(newProgress);
        }

        @Override
        public void onReceivedError(IHyWebView view, int errorCode, String description, String failingUrl) {
            isOnReceivedError=true;
            getILoadingViewController().setFailedState();
        }
    }


}
