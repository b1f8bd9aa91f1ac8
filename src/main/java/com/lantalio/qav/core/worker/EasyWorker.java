package com.lantalio.qav.core.worker;

import android.os.Handler;

import com.lantalio.qav.core.cb.IViewBinder;

/**
 * WatchMan's worker, made from the handler and binder WatchMan is given. WatchMan calls nothing
 * on it.
 */
public class EasyWorker implements IWatchWork {

    public EasyWorker(Handler handler, IViewBinder binder) {
    }
}
