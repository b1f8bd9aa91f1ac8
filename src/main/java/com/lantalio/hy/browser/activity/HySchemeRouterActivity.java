package com.lantalio.hy.browser.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.lantalio.hy.browser.HyActivityManager;

/**
 * Receives the app's "&lt;scheme&gt;://hy?url=..." VIEW intents (manifest intent-filter) and opens
 * the URL in a free HyWebActivityNN, passing the whole URL as "params".
 */
public class HySchemeRouterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        if (data != null) {
            Bundle bundle = new Bundle();
            bundle.putString("params", data.toString());
            HyActivityManager.getInstance().startActivity(this, bundle);
        }
        finish();
    }
}
