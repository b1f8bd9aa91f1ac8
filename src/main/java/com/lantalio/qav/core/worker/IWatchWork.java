package com.lantalio.qav.core.worker;

/**
 * The type of WatchMan's worker.
 */
public interface IWatchWork {
}
