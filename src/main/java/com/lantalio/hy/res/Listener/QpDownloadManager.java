package com.lantalio.hy.res.Listener;

/**
 * Download listeners for offline packages. No listener is ever registered here, so unregistering
 * has nothing to drop.
 */
public class QpDownloadManager {

    private static QpDownloadManager instance;

    public static synchronized QpDownloadManager getInstance() {
        if (instance == null) {
            instance = new QpDownloadManager();
        }
        return instance;
    }

    public void unRegisterQpDownloadListener(String hybridId) {
    }
}
