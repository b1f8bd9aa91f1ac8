package com.lantalio.hy.browser.view;

import android.content.Intent;

import com.lantalio.hy.context.IHyWebView;

/**
 * A page as the title bars see it: its web view and URL.
 */
public interface IHyView {

    IHyWebView getHyIWebView();

    String getUrl();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
