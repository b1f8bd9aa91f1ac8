/*
 * The contract a HyWebBaseActivity forwards its lifecycle callbacks, activity results, permission
 * answers, back key and navigation requests to, so the page logic sits in the processor.
 */
package com.lantalio.hy.browser;

import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;

/**
 * What HyWebBaseActivity hands its lifecycle and navigation calls to.
 */
public interface IHyWebBaseProcessor {

    /**
     * This is the only method that receives the activity, since none of the later calls carries
     * it, so onCreate must come before them.
     */
    void onCreate(Bundle savedInstanceState, HyWebBaseActivity hyWebBaseActivity);

    void onSaveInstanceState(Bundle outState);

    void onNewIntent(Intent intent);

    void onDestroy();

    void onStart();

    void onRestart();

    void onResume();

    void onPause();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void hideSoftInput();

    void goBack(JSONObject data, boolean gobackFlag);

    void openFromApi(String params);

    void onBackPressed();

    /**
     * A variant of onBackPressed() that takes the same gobackFlag as goBack.
     */
    void onBackPressed(boolean gobackFlag);

    HyActivityManager.ActivityItem getActivityItem();

    void backTo(String name, String hydata);

    void routerHandler(Object object);
}
