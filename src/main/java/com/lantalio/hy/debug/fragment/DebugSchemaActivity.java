package com.lantalio.hy.debug.fragment;

import android.os.Bundle;
import android.view.ViewGroup;

import com.lantalio.hy.hywebview.HyLoadingWebView;

public class DebugSchemaActivity extends DebugBaseActivity {
    public static String URL = "url";
    public static String TITLE = "title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getIntent().getStringExtra(TITLE));
        HyLoadingWebView mHyLoadingWebView = new HyLoadingWebView(this);
        // The web view fills the space below the title bar.
        rootLinear.addView(mHyLoadingWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setContentView(rootLinear);
        // The URL and title come from the intent extras named by URL and TITLE. Without a URL the
        // page stays empty.
        if (getIntent().getStringExtra(URL) != null) {
            mHyLoadingWebView.loadUrl(getIntent().getStringExtra(URL));
        }
    }
}
