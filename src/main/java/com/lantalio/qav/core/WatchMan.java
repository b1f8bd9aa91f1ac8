/*
 * Tags each activity's root view with a page id and logs page-to-page transitions through QAVLog.
 * On creation a page id is chosen (restored from saved state, or else the creation time in
 * milliseconds) and a runnable posted to the main thread stores it on the decor view under
 * KEY_PAGE_ID. Saving instance state copies that tag back into the bundle, so a recreated activity
 * keeps its id. On resuming an activity whose simple class name differs from the last logged one,
 * a posted runnable reads the tag, logs the transition and updates the current-page fields. An
 * upload is also requested on that resume and on every stop.
 */
package com.lantalio.qav.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lantalio.qav.QAV;
import com.lantalio.qav.core.cb.IViewBinder;
import com.lantalio.qav.core.worker.EasyWorker;
import com.lantalio.qav.core.worker.IWatchWork;
import com.lantalio.qav.logger.Timber;
import com.lantalio.qav.uelog.QAVLog;

import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class WatchMan implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = WatchMan.class.getSimpleName();

    /**
     * Worker built from the same handler and view binder passed to the constructor.
     */
    public IWatchWork mWork;
    public Handler mWorkHandler;

    public WatchMan(Handler worker, IViewBinder cb) {
        mWork = new EasyWorker(worker, cb);
        mWorkHandler = worker;
    }

    /**
     * Starts at 100000, so the first id handed out is 100000.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(100000);

    /**
     * Lock-free: reads the counter, computes its successor and retries if another thread changed
     * the counter in between; returns the value before the increment. Example: at 0x00FFFFFF it
     * returns 0x00FFFFFF and stores 1.
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * OR-ing in 0x10000000 gives the key a top byte of 0x10; View.setTag(int, Object) rejects keys
     * whose top byte is below 2. Example: 100000 (0x186A0) becomes 0x100186A0.
     */
    public static int fakeGenId() {
        return (generateViewId() | 0x10000000);
    }

    protected String currentActivityName;
    protected String currnetPageName;
    protected String currnetPageId;

    protected static final String PAGE_ID = "_page_id_";
    /**
     * Computed once at class load and shared by all instances.
     */
    protected static final int KEY_PAGE_ID = fakeGenId();

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        Timber.d(TAG, "onActivityCreated," + activity.getClass().getSimpleName());
        final Long start = System.currentTimeMillis();
        final String finalPageId;
        // Reusing the saved id keeps one page id across recreation of the same activity.
        if (savedInstanceState != null && savedInstanceState.containsKey(PAGE_ID)) {
            finalPageId = savedInstanceState.getString(PAGE_ID);
        } else {
            finalPageId = String.valueOf(start);
        }
        if (myHandler == null) {
            myHandler = new Handler(Looper.getMainLooper());
        }
        // Posted because the decor view may not exist yet during creation; if it is still null
        // when this runs, no tag is set and the later resume reads a null page id.
        myHandler.post(new Runnable() {
            @Override
            public void run() {
                View rootView = activity.getWindow().peekDecorView();
                Timber.d(TAG, activity.getClass().getName() + ", handler post run,rootView = " + rootView);
                if (rootView != null) {
                    rootView.setTag(KEY_PAGE_ID, finalPageId);
                }
            }
        });
    }

    protected Handler myHandler;


    @Override
    public void onActivityStarted(Activity activity) {
        Timber.d(TAG, "onActivityStarted," + activity.getClass().getSimpleName());

    }

    @Override
    public void onActivityResumed(final Activity activity) {
        long cur = System.currentTimeMillis();
        Timber.d("activity(%s) onBind waste %d ms ", activity.getClass().getSimpleName(), (System.currentTimeMillis() - cur));
        final String activityName = activity.getClass().getSimpleName();
        // Re-resuming the same activity, or another with the same simple name, logs nothing.
        if (!activityName.equals(currentActivityName)) {
            final String pageName = QAVLog.getPageName(activity);
            if (myHandler == null) {
                myHandler = new Handler(Looper.getMainLooper());
            }
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    View rootView = activity.getWindow().peekDecorView();
                    if (rootView != null) {
                        // For a fresh activity the creation runnable was posted earlier to the
                        // same main looper, so its tag is already set here.
                        String pageId = (String) rootView.getTag(KEY_PAGE_ID);
                        QAVLog.getInstance(activity.getApplication()).logIntent(currnetPageName, pageName, currnetPageId, pageId);
                        // Updated only when the decor view exists; otherwise the name still
                        // differs and the next resume tries again.
                        currentActivityName = activityName;
                        currnetPageName = pageName;
                        currnetPageId = pageId;
                    }
                }
            });
            QAV.make(activity.getApplicationContext()).upload(false);
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        Timber.d(TAG, "onActivityPaused," + activity.getClass().getSimpleName());

    }

    @Override
    public void onActivityStopped(Activity activity) {
        Timber.d(TAG, "onActivityStopped," + activity.getClass().getSimpleName());
        QAV.make(activity.getApplicationContext()).upload(false);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Timber.d(TAG, "onActivitySaveInstanceState," + activity.getClass().getSimpleName());
        // If the tag was never set this stores null, which onActivityCreated then restores as a
        // null page id.
        if (outState != null && activity.getWindow().peekDecorView() != null) {
            outState.putString(PAGE_ID, (String) activity.getWindow().peekDecorView()
                    .getTag(KEY_PAGE_ID));
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        long cur = System.currentTimeMillis();
        Timber.d("activity(%s) onDestroy waste %d ms ", activity.getClass().getSimpleName(), (System.currentTimeMillis() - cur));
    }

}
