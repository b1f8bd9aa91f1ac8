/*
 * Callbacks registered through IHyWebView.addWebViewState; each gets the reporting view, so one
 * listener can serve several views, and AbstractWebViewState supplies empty defaults.
 */
package com.lantalio.hy.context;

/**
 * Loading events of a hybrid web view.
 */
public interface WebViewState {

    void onPageStarted(IHyWebView view, String url);

    void onPageStopped(IHyWebView view, String url);

    void onProgressChanged(IHyWebView view, int newProgress);

    void onReceivedError(IHyWebView view, int errorCode, String description, String failingUrl);

    void onReceivedTitle(IHyWebView view, String title);

    void onJsPrompt(IHyWebView view, String url);
}
