/*
 * Contract of a hybrid web view: the Project and PluginHandler it is bound to, creating and
 * showing its View, loading and history, WebView settings, user agent, lifecycle, and the
 * registries of filters, page statuses and WebViewState listeners.
 */
package com.lantalio.hy.context;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lantalio.hy.Project;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.hywebview.HyWebViewInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A hybrid web view: a page bound to a project, with filters, page statuses and web view states.
 */
public interface IHyWebView {

    void setProject(Project project);

    Project getProject();

    void setPluginHandler(PluginHandler pluginHandler);

    PluginHandler getPluginHandler();

    void setDebugable(boolean flag);

    void setLayerType(int layerType, Paint paint);

    View createView(Context context);

    Context getContext();

    ViewGroup.LayoutParams getLayoutParams();

    void setVisibility(int visibility);

    int getVisibility();

    void loadUrl(String url);

    void loadUrl(String url, Map<String, String> additionalHttpHeaders);

    void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String failUrl);

    void postUrl(String url, byte[] postData);

    void reload();

    String getTitle();

    String getUrl();

    String getOriginalUrl();

    boolean canGoBack();

    void goBack();

    boolean canGoForward();

    void goForward();

    void clearHistory();

    void addJavascriptInterface(Object obj, String jsInterfaceName, IHyWebView hyView);

    void setJavaScriptEnabled(boolean enable);

    void setCacheMode(int mode);

    void setLoadWithOverviewMode(boolean overview);

    void setBuiltInZoomControls(boolean enabled);

    void setMixedContentMode(int mode);

    void setBackgoundColor(int color);

    int getContentHeight();

    float getScale();

    void restoreState(Bundle savedInstanceState);

    void saveState(Bundle savedInstanceState);

    void onResume();

    void onPause();

    void clearViewStatus();

    boolean onNewIntent(Intent intent);

    /**
     * AbstractHyWebView's version clears the project, plugin handler, filters, statuses and event
     * names, but keeps the page info.
     */
    void onDestory();

    String getUserAgent();

    void setUserAgent(String userAgent);

    void appendUserAgent(String userAgent);

    void addFilter(IFilter filter);

    void removeFilter(IFilter filter);

    /**
     * AbstractHyWebView's version returns a fresh list with FilterControler's global filters
     * before the view's own.
     */
    List<IFilter> getFilters();

    /**
     * AbstractHyWebView's version returns false for null or for a status that is already
     * registered.
     */
    boolean addHyPageStatus(IHyPageStatus hyPageStatus);

    boolean removePageStatus(IHyPageStatus hyPageStatus);

    boolean constainsPageStatus(IHyPageStatus hyPageStatus);

    /**
     * A snapshot: a status may remove itself while the caller iterates it.
     */
    Set<IHyPageStatus> getHyPageStatusSet();

    void clearPageStatus();

    /**
     * Registers a WebViewState for this view's page start, stop, progress, error, title and prompt
     * callbacks.
     */
    void addWebViewState(WebViewState listener);

    void removeWebViewState(WebViewState listener);

    /**
     * Holds the page's navibar type and navigation JSON, which ParseTitleView reads to build the
     * title bar.
     */
    HyWebViewInfo getHyWebViewInfo();
}
