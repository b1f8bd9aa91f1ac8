package com.lantalio.qav.core.cb;

/**
 * The binder WatchMan is made with and hands to its worker.
 */
public interface IViewBinder {
}
