package com.lantalio.hy.hywebview;

import android.content.Context;

import com.lantalio.hy.context.IHyWebViewV1;

/**
 * Supplies the web view implementation a HyWebView wraps.
 */
public interface IHyWebViewControler {

    IHyWebViewV1 init(Context context);
}
