package com.lantalio.hy.plugin.share;

/**
 * Holds the host app's share handler; null when the host gave none.
 */
public class ShareControler {

    private static final ShareControler instance = new ShareControler();

    private volatile IShare share;

    private ShareControler() {
    }

    public static ShareControler getInstance() {
        return instance;
    }

    public void setShare(IShare share) {
        this.share = share;
    }

    public IShare getShare() {
        return share;
    }
}
