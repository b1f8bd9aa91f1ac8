/*
 * Hosts a hybrid page inside a FrameLayout by wrapping a delegate IHyWebViewV1, which is taken
 * from the controller registered with ProjectManager or else a new HyAndroidWebView, and adding
 * that delegate's view as a full-size child. Construction sets up the user agent, JavaScript,
 * debug settings, filters and a lifecycle proxy. After that, almost every interface call is
 * forwarded to the delegate. A shared destroyed flag gates each forwarded call: once onDestory has
 * run, setters do nothing and getters return fixed defaults without touching the delegate. Load
 * calls also report onStart to the lifecycle proxy.
 */
package com.lantalio.hy.hywebview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lantalio.hy.DefaultFilter;
import com.lantalio.hy.Project;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.context.IHyPageStatus;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.context.IHyWebViewV1;
import com.lantalio.hy.context.PluginHandler;
import com.lantalio.hy.context.WebViewState;
import com.lantalio.hy.controller.DebugFloatViewController;
import com.lantalio.hy.debug.DebugDefaultFilter;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.filter.IFilter;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <br>
 * Package:com.lantalio.hy.hywebview<br>
 * FileName:HyWebView<br>
 * <br>
 */
public class HyWebView extends FrameLayout implements IHyWebViewV1{
    /**
     * 实际承载页面的WebView实例
     */
    private IHyWebViewV1 oriWebView=null;
    /**
     * Set only by onDestory, and every forwarding method checks it first. After destruction,
     * strings come back as "", booleans as false, numbers as 0, collections empty and objects
     * null.
     */
    private AtomicBoolean isDestroy=new AtomicBoolean(false);
    /**
     * Receives onCreate during init, onStart after each load request, and onDestroy before the
     * delegate is torn down.
     */
    private HyWebViewLifecycleProxy webViewLifecycleProxy=new HyWebViewLifecycleProxy();

    /**
     * Each constructor calls init after the FrameLayout constructor returns, so the field
     * initializers above have already run when init uses isDestroy and the proxy.
     */
    public HyWebView(Context context) {
        super(context);
        init(context);
    }

    public HyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HyWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HyWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Order matters: oriWebView must be assigned before setDebugable, which forwards to it. The
     * delegate's view is attached before the user agent, JavaScript, filters and lifecycle proxy
     * are set up. A non-release project always gets debugging switched on; a release project makes
     * no setDebugable call here.
     */
    private void init(Context context){
        oriWebView= getOriWebView(context);
        View realView=oriWebView.createView(context);
        if(!ProjectManager.getInstance().isRelease()){
            setDebugable(true);
        }
        // Focus goes to the real view now, and again on any later touch down or up that finds it
        // unfocused.
        realView.requestFocus(View.FOCUS_DOWN);
        realView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the real view still receives and
                // handles the touch itself.
                return false;
            }
        });
        // Fills this frame, so the wrapper and the delegate view share the same bounds.
        addView(realView,new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        oriWebView.appendUserAgent(ProjectManager.getInstance().getUserAgent());
        oriWebView.setJavaScriptEnabled(true);
        initDebugFloatView();
        webViewLifecycleProxy.onCreate();
        // The default filter is added before the event-dispatch HyWebFilter. Subclasses can
        // override either method to change what is added.
        addDefaultFilter();
        addHyWebFilter();
    }

    /**
     * 事件派发filter
     */
    protected void addHyWebFilter(){
        oriWebView.addFilter(new HyWebFilter());
    }

    /**
     * 将默认filter add到oriWebView
     */
    protected void addDefaultFilter(){
        // A plain DefaultFilter is used in a release project or when the debug switch is off. Only
        // a non-release project with debugging open gets the DebugDefaultFilter wrapped around it.
        if(ProjectManager.getInstance().isRelease()||!DebugSettingHelper.isDebugOpen()){
            oriWebView.addFilter(new DefaultFilter());
        }else{
            oriWebView.addFilter(new DebugDefaultFilter(new DefaultFilter()));
        }
    }

    /**
     * 初始化调试浮动按钮
     */
    protected void initDebugFloatView(){
        new DebugFloatViewController(this);
    }

    /**
     * Called from init during construction, so an override runs before the subclass's own field
     * initializers. A controller registered with ProjectManager takes precedence and its init
     * result is used as is; otherwise a new HyAndroidWebView is built.
     */
    protected IHyWebViewV1 getOriWebView(Context context){
       IHyWebViewControler hyWebViewControler= ProjectManager.getInstance().getHyWebViewControler();
        IHyWebViewV1 oriWebView=null;
        if(hyWebViewControler!=null){
            oriWebView=hyWebViewControler.init(context);
        }else{
            oriWebView=new HyAndroidWebView();
        }
        return oriWebView;
    }

    @Override
    public void setProject(Project project) {
        // Every call, not just the first, forwards the project and then builds and initialises a
        // new update-message controller for this view.
        if(!isDestroy.get()){
            oriWebView.setProject(project);
            initQPUpdateMsgController();
        }
    }

    /**
     * 初始化hy web view 更新提示控制器
     */
    protected void initQPUpdateMsgController(){
        new HyWebQpMsgController(this).init();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void setDebugable(boolean flag) {
        if(!isDestroy.get()){
            oriWebView.setDebugable(flag);
        }
    }

    @Override
    public void setLayerType(int layerType, Paint paint) {
        if(!isDestroy.get()){
            oriWebView.setLayerType(layerType, paint);
        }
    }

    @Override
    public View createView(Context context) {
        // Returns the wrapper itself rather than the delegate's view, so a caller that uses this
        // as an IHyWebViewV1 places the whole frame, with its touch and focus handling, in its
        // layout.
        return this;
    }

    @Override
    public void loadUrl(String url) {
        if(!isDestroy.get()){
            oriWebView.loadUrl(url);
            // onStart comes after the delegate call. The same pairing is used by
            // loadDataWithBaseURL, postUrl and the header variant of loadUrl; reload, goBack and
            // goForward do not notify the proxy.
            webViewLifecycleProxy.onStart(this);
        }
    }

    @Override
    public String getTitle() {
        return isDestroy.get()?"":oriWebView.getTitle();
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl) {
        if(!isDestroy.get()){
            oriWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, failUrl);
            webViewLifecycleProxy.onStart(this);
        }

    }

    @Override
    public boolean canGoBack() {
        return isDestroy.get()?false:oriWebView.canGoBack();
    }

    @Override
    public void goBack() {
        if(!isDestroy.get()){
            oriWebView.goBack();
        }
    }

    @Override
    public boolean canGoForward() {
        return isDestroy.get()?false:oriWebView.canGoForward();
    }

    @Override
    public void goForward() {
        if(!isDestroy.get()){
            oriWebView.goForward();
        }
    }

    @Override
    public void addJavascriptInterface(Object obj, String jsInterfaceName,IHyWebView hyView) {
        if(!isDestroy.get()){
            oriWebView.addJavascriptInterface(obj,jsInterfaceName,hyView);
        }
    }

    @Override
    public void setJavaScriptEnabled(boolean enable) {
        if(!isDestroy.get()){
            oriWebView.setJavaScriptEnabled(enable);
        }
    }

    @Override
    public void setCacheMode(int mode) {
        if(!isDestroy.get()){
            oriWebView.setCacheMode(mode);
        }
    }

    @Override
    public void setLoadWithOverviewMode(boolean overview) {
        if(!isDestroy.get()){
            oriWebView.setLoadWithOverviewMode(overview);
        }
    }

    @Override
    public int getContentHeight() {
        return isDestroy.get()?0:oriWebView.getContentHeight();
    }

    @Override
    public float getScale() {
        return isDestroy.get()?0:oriWebView.getScale();
    }

    @Override
    public void setBuiltInZoomControls(boolean enabled) {
        if(!isDestroy.get()){
            oriWebView.setBuiltInZoomControls(enabled);
        }
    }

    @Override
    public void clearHistory() {
        if(!isDestroy.get()){
            oriWebView.clearHistory();
        }
    }

    @Override
    public void postUrl(String url, byte[] postData) {
        if(!isDestroy.get()){
            oriWebView.postUrl(url, postData);
            webViewLifecycleProxy.onStart(this);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if(!isDestroy.get()){
            oriWebView.loadUrl(url, additionalHttpHeaders);
            webViewLifecycleProxy.onStart(this);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        if(!isDestroy.get()){
            oriWebView.restoreState(savedInstanceState);
        }
    }

    @Override
    public void saveState(Bundle savedInstanceState) {
        if(!isDestroy.get()){
            oriWebView.saveState(savedInstanceState);
        }
    }

    @Override
    public void reload() {
        if(!isDestroy.get()){
            oriWebView.reload();
        }
    }

    @Override
    public void onResume() {
        if(!isDestroy.get()){
            oriWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if(!isDestroy.get()){
            oriWebView.onPause();
        }
    }

    @Override
    public void clearViewStatus() {
        if(!isDestroy.get()){
            oriWebView.clearViewStatus();
        }
    }

    @Override
    public void addFilter(IFilter filter) {
        if(!isDestroy.get()){
            oriWebView.addFilter(filter);
        }
    }

    @Override
    public void removeFilter(IFilter filter) {
        if(!isDestroy.get()){
            oriWebView.removeFilter(filter);
        }
    }

    @Override
    public List<IFilter> getFilters() {
        // After destruction this is an immutable empty list, so callers must not add to the
        // result.
        return isDestroy.get()? Collections.<IFilter>emptyList():oriWebView.getFilters();
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        // Intents are not passed to the delegate; false is returned for any intent.
        return false;
    }

    @Override
    public boolean addHyPageStatus(IHyPageStatus hyPageStatus) {
        return isDestroy.get()?false:oriWebView.addHyPageStatus(hyPageStatus);
    }

    @Override
    public boolean removePageStatus(IHyPageStatus hyPageStatus) {
        return isDestroy.get()?false:oriWebView.removePageStatus(hyPageStatus);
    }

    @Override
    public boolean constainsPageStatus(IHyPageStatus hyPageStatus) {
        return isDestroy.get()?false:oriWebView.constainsPageStatus(hyPageStatus);
    }

    @Override
    public Set<IHyPageStatus> getHyPageStatusSet() {
        return isDestroy.get()?Collections.<IHyPageStatus>emptySet():oriWebView.getHyPageStatusSet();
    }

    @Override
    public void clearPageStatus() {
        if(!isDestroy.get()){
            oriWebView.clearPageStatus();
        }
    }

    @Override
    public Project getProject() {
        return isDestroy.get()?null:oriWebView.getProject();
    }

    @Override
    public void setPluginHandler(PluginHandler pluginHandler) {
        if(!isDestroy.get()){
            oriWebView.setPluginHandler(pluginHandler);
        }
    }

    @Override
    public PluginHandler getPluginHandler() {
        return isDestroy.get()?null:oriWebView.getPluginHandler();
    }

    @Override
    public void setMixedContentMode(int mode) {
        if(!isDestroy.get()){
            oriWebView.setMixedContentMode(mode);
        }
    }

    @Override
    public void addEventListener(String name) {
        if(!isDestroy.get()){
            oriWebView.addEventListener(name);
        }
    }

    @Override
    public void removeEventListener(String name) {
        if(!isDestroy.get()){
            oriWebView.removeEventListener(name);
        }
    }

    @Override
    public void removeWebViewState(WebViewState listener) {
        if(!isDestroy.get()){
            oriWebView.removeWebViewState(listener);
        }
    }

    @Override
    public void addWebViewState(WebViewState listener) {
        if(!isDestroy.get()){
            oriWebView.addWebViewState(listener);
        }
    }

    @Override
    public String getUserAgent() {
        return isDestroy.get()?"":oriWebView.getUserAgent();
    }

    @Override
    public void setUserAgent(String userAgent) {
        if(!isDestroy.get()){
            oriWebView.setUserAgent(userAgent);
        }
    }

    @Override
    public void appendUserAgent(String userAgent) {
        if(!isDestroy.get()){
            oriWebView.appendUserAgent(userAgent);
        }
    }

    @Override
    public String getUrl() {
        return isDestroy.get()?"":oriWebView.getUrl();
    }

    @Override
    public String getOriginalUrl() {
        return isDestroy.get()?"":oriWebView.getOriginalUrl();
    }

    @Override
    public void setBackgoundColor(int color) {
        if(!isDestroy.get()){
            oriWebView.setBackgoundColor(color);
        }
    }

    @Override
    public void onDestory() {
        if(!isDestroy.get()){
            webViewLifecycleProxy.onDestroy(this);
            oriWebView.onDestory();
            isDestroy.set(true);
        }
    }

    @Override
    public HyWebViewInfo getHyWebViewInfo() {
        // Null after destruction, so a caller reading fields from the result must check it first.
        return isDestroy.get()?null:oriWebView.getHyWebViewInfo();
    }
}
