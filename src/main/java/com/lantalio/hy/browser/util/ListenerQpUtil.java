/*
 * Delays loading a HyView until first-page preparation for its hybrid id has finished, and keeps a
 * static map from ids to pending Runnables for cancelling.
 */
package com.lantalio.hy.browser.util;

import android.os.Handler;
import android.text.TextUtils;

import com.lantalio.hy.browser.view.HyView;
import com.lantalio.hy.res.HybridManager;
import com.lantalio.hy.res.utils.FirstPageLoadUtil;
import com.lantalio.hy.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class ListenerQpUtil {

    private static Map<String,Runnable> stringRunnableMap = new HashMap<>();

    /**
     * Acts only when the id is non-empty and present in the map: it removes the callback from the
     * handler and drops the entry. Any exception is logged, not thrown.
     */
    public static void removeLoadRunnable(Handler handler,String curId){
        if (!TextUtils.isEmpty(curId) && stringRunnableMap.containsKey(curId)){
            try {
                handler.removeCallbacks(stringRunnableMap.get(curId));
                stringRunnableMap.remove(curId);
                LogUtil.i("WTtask","removeLoadRunnable>"+curId);
            }catch (Exception e){
                LogUtil.e("wt",e.getMessage());
            }
        }
    }

    /**
     * Finds the hybrid id for the URL, starts FirstPageLoadUtil for it and returns the id at once.
     * The HyView loads only when the callback's end() runs.
     */
    public static String loadUrl(String url, final Handler handler, final HyView hyView,final int duration) {
        String hybrid = HybridManager.getInstance().getHybrididByUrlandParam(url);
        FirstPageLoadUtil.getInstance().start(hybrid, new FirstPageLoadUtil.CallBack() {
            @Override
            public void end() {
                toLoadUrl(handler,hyView,duration);
            }
        });
        return hybrid;
    }

    private static void toLoadUrl(Handler handler, final HyView hyView, final int duration){

        // A null HyView is skipped, so a view that is gone when preparation ends is not loaded.
        if (hyView!=null){
            hyView.loadUrl();
            LogUtil.i("WTtask","toLoadUrl>");
        }
    }

}
