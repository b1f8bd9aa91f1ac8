package com.lantalio.hy.debug.qp;

/**
 * Result of a dev package operation; DevQpManager calls it on the main thread.
 */
public interface ResultCallback {
    void onSucc();

    void onError(String errorMsg);
}
