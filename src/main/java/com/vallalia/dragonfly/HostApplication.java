/*
 * Starts the app process by setting up crash reporting, push, the hy web container, a local
 * message receiver and install tracking, in that order. The hy environment built in initHy
 * supplies the scheme that SplashActivity and TestActivity put at the start of their hy URLs. The
 * receiver gets broadcasts only through LocalBroadcastManager, so only senders in the same process
 * reach it. The activity lifecycle callbacks are routed back to this class, and its start and stop
 * hooks do nothing.
 */
package com.vallalia.dragonfly;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.fm.openinstall.OpenInstall;
import com.lantalio.hy.browserfree.BrowserFreeInit;
import com.lantalio.hy.env.IHyEnv;
import com.lantalio.hy.res.HyResInitializer;
import com.vallalia.dragonfly.base.QEnvironment;
import com.vallalia.dragonfly.utils.HyUtils;
import com.vallalia.dragonfly.view.QLoadingView;
import com.tencent.bugly.Bugly;

public class HostApplication extends BaseLifecycleApplication {

    /**
     * Each call to registerMessageReceiver replaces this with a new instance.
     */
    private MessageReceiver mMessageReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting starts before the other steps so it can see failures raised in them;
        // false turns Bugly debug output off.
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        QEnvironment.getCommonParam(this);

        JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);     		// 初始化 JPush
        // This application is its own listener, so the onActivityStarted and onActivityStopped
        // overrides below get every activity's start and stop.
        registerActivityLifecycleCallbacks(this);
        initHy();
        registerMessageReceiver();
        HyUtils.registerHyPlugin();
        // onCreate runs in every process of the app, but OpenInstall is started only in the
        // process named after the package.
        if (isMainProcess()) {
            OpenInstall.init(this);
        }
    }

    private void initHy() {
        new BrowserFreeInit.Build()
                .setContext(this.getApplicationContext())
                .setLoadingView(new QLoadingView())
                .setHyEnv(new IHyEnv() {
                    @Override
                    public String getScheme() {
                        // Matches the scheme that SplashActivity.startHyActivity and
                        // TestActivity.parseBundle put at the start of their hy URLs.
                        return "qunardragonfly";
                    }

                    @Override
                    public String getVersionCode() {
                        return "1";
                    }

                    @Override
                    public String getVersionName() {
                        return "1.0.0";
                    }

                    @Override
                    public String getAtomVersion() {
                        return null;
                    }

                    @Override
                    public boolean isRelease() {
                        return true;
                    }

                    @Override
                    public boolean isBeta() {
                        return false;
                    }

                    @Override
                    public boolean isDev() {
                        return false;
                    }
                })
               .build();

        HyResInitializer instance = HyResInitializer.getInstance(this);
        // Loads one module packed in the APK assets; the same string is passed for both name
        // arguments.
        instance.regiestNewModuleFromAssert(getAssets(), "f_sprrow_hy_28_20180930033534", "f_sprrow_hy_28_20180930033534");

    }


    /**
     * Because registration goes through LocalBroadcastManager, broadcasts sent with
     * Context.sendBroadcast by other apps or the system never reach this receiver.
     */
    public  void  registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction("com.vallalia.dragonfly.MESSAGE_RECEIVED_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("com.vallalia.dragonfly.MESSAGE_RECEIVED_ACTION".equals(intent.getAction())) {
                    String messge = intent.getStringExtra("message");
                    intent.getStringExtra("extras");
                    StringBuilder showMsg = new StringBuilder();
                    showMsg.append("message : ").append(messge).append("\n");
                    Log.i("HostApplication", "onReceive:接收到的数据:" + showMsg);
                }
            } catch (Exception e){
                // Any exception while reading the intent is logged and swallowed rather than
                // thrown out of onReceive.
                Log.e("HostApplication", "onReceive: 广播接收失败！！！！");
            }
        }
    }



    @Override
    public void onActivityStarted(Activity activity) {
        if (!"SplashActivity".equals(activity.getLocalClassName())) {
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * Finds this process by its pid in the running-process list and compares its name with the
     * package name. The main process carries the package name, and processes declared with
     * android:process get other names.
     */
    public boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return getApplicationInfo().packageName.equals(appProcess.processName);
            }
        }
        // If the pid is not in the list, the result is false and OpenInstall is not started.
        return false;
    }
}
