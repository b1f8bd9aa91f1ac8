package com.lantalio.hy.platform;

import android.webkit.WebChromeClient;

/**
 * Base of the framework's WebChromeClients.
 */
public class HyBaseWebChromeClient extends WebChromeClient {
}
