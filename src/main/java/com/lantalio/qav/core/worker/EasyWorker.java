package com.lantalio.qav.core.worker;

import android.os.Handler;

import com.lantalio.qav.core.cb.IViewBinder;

/**
 * Runs watch work on the given handler with the given binder.
 */
public class EasyWorker implements IWatchWork {

    private final Handler handler;
    private final IViewBinder binder;

    public EasyWorker(Handler handler, IViewBinder binder) {
        this.handler = handler;
        this.binder = binder;
    }
}
