package com.lantalio.hy.res.utils;

/**
 * Holds a package's first page until its package is ready. Packages come from assets and are
 * ready once registered, so the page is let through at once.
 */
public class FirstPageLoadUtil {

    public interface CallBack {
        void end();
    }

    private static FirstPageLoadUtil instance;

    public static synchronized FirstPageLoadUtil getInstance() {
        if (instance == null) {
            instance = new FirstPageLoadUtil();
        }
        return instance;
    }

    /**
     * hybridId may be null (a page of no package).
     */
    public void start(String hybridId, CallBack callBack) {
        callBack.end();
    }
}
