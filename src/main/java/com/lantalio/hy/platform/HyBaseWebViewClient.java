package com.lantalio.hy.platform;

import android.webkit.WebViewClient;

/**
 * Base of the framework's WebViewClients.
 */
public class HyBaseWebViewClient extends WebViewClient {
}
