package com.lantalio.qav.core.cb;

/**
 * Callback WatchMan hands to its worker for binding pages' views.
 */
public interface IViewBinder {
}
