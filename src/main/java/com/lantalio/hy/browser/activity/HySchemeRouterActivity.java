package com.lantalio.hy.browser.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lantalio.hy.browser.HyActivityManager;

/**
 * Receives the app's "&lt;scheme&gt;://hy?url=..." VIEW intents (manifest intent-filter) and opens
 * the URL in a free HyWebActivityNN, passing the whole URL as "params". Started for a result, it stays
 * until that page activity answers and hands the answer on unchanged; otherwise it finishes at once.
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
            if (getCallingActivity() != null) {
                return;
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }
}
