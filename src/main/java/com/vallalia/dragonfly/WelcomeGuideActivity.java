package com.vallalia.dragonfly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.vallalia.dragonfly.utils.SpUtils;

/**
 * First-run guide: one page. It records "first_open", so SplashActivity takes its later-run
 * branch from now on, and after 2000 ms goes back to SplashActivity, which opens the start page.
 */
public class WelcomeGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_guide);
        SpUtils.putBoolean(this, "first_open", true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(WelcomeGuideActivity.this, SplashActivity.class));
                finish();
            }
        }, 2000);
    }
}
