package com.lantalio.hy.filter;

import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.util.QunarWebResourceResponse;

/**
 * Hooks into a hybrid web view's URL loading and resource requests.
 */
public interface IFilter {

    /**
     * Returns true when the filter handled the URL, so the WebView must not load it.
     */
    boolean shouldOverrideUrlLoading(IHyWebView webView, String url);

    /**
     * Returns the response to serve for url, or null to let the WebView load it. pageUrl is the
     * URL of the page making the request.
     */
    QunarWebResourceResponse shouldInterceptRequest(IHyWebView webView, String url, String pageUrl);
}
