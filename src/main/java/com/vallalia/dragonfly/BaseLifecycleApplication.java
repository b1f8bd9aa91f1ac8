package com.vallalia.dragonfly;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application that is also its own activity lifecycle callbacks, with empty bodies; subclasses
 * override the callbacks they need and register themselves.
 */
public class BaseLifecycleApplication extends Application implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
