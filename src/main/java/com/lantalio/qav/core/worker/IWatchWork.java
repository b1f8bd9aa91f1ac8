package com.lantalio.qav.core.worker;

/**
 * Work WatchMan runs for the pages it watches.
 */
public interface IWatchWork {
}
