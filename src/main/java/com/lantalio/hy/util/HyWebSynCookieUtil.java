/*
 * Wraps the WebView CookieManager in static helpers that write, clear, read and configure cookies,
 * plus a hook through which an outside callback can be told to sync cookies. Each helper first
 * calls CookieSyncManager.createInstance with the context from ProjectManager, because
 * CookieSyncManager.getInstance throws IllegalStateException if no instance has been created. The
 * write helpers then switch cookie acceptance on before setting anything, and finish with sync so
 * the change is flushed. The callback is a single static slot shared by the whole process.
 */
package com.lantalio.hy.util;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.lantalio.hy.ProjectManager;

import java.util.ArrayList;

public class HyWebSynCookieUtil {

    /**
     * Only one callback is held: a later setSyncCookieCallback replaces the earlier one, and
     * passing null turns synCookie into a no-op.
     */
    static ISyncCookie callback;

    public static void synCookie() {
        if (callback != null) {
            callback.onSync();
        }
    }

    public static void setSyncCookieCallback(ISyncCookie callback) {
        HyWebSynCookieUtil.callback = callback;
    }

    public static interface ISyncCookie {
        public void onSync();
    }

    public static void addCookie(String url, String key, String value){
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cookie = CookieManager.getInstance();
        cookie.setAcceptCookie(true);
        // Builds one cookie string from the parts, e.g. url h, key k and value v give "k=v;
        // domain=h", so the whole url argument also becomes the domain attribute.
        cookie.setCookie(url,key+"="+value+ "; domain="+url);
        CookieSyncManager.getInstance().sync();
    }

    public static void removeCookie(String url, String key){
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cookie = CookieManager.getInstance();
        cookie.setAcceptCookie(true);
        // Clearing works by overwriting the cookie with an empty value under the same url and
        // domain, not by removing the entry.
        cookie.setCookie(url, key+"=; domain="+url);
        CookieSyncManager.getInstance().sync();
    }

    public static void setCookie(String url, String key, String value) {
        addCookie(url, key, value);
    }


    /**
     * Plain holder for one entry of setCookieList; domain serves both as the url passed to
     * setCookie and as the domain attribute.
     */
    public static class QCookie {
        public String domain;
        public String key;
        public String value;
    }

    public static void setCookieList(ArrayList<QCookie> cookies) {
        // A null list does nothing at all, not even createInstance, while an empty list still runs
        // sync once.
        if (cookies != null) {
            CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // Every cookie is set first and sync runs once after the loop, not once per cookie.
            for (QCookie cookieDesc : cookies) {
                cookieManager.setCookie(cookieDesc.domain, cookieDesc.key+"="+cookieDesc.value+ "; domain="+cookieDesc.domain);
            }
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Unlike addCookie, value is passed through untouched, so it must already be a full cookie
     * string such as "k=v; path=/".
     */
    public static void setCookie(String url, String value) {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, value);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Acceptance is a global CookieManager setting, so it affects the other helpers too, although
     * each write helper switches it back on before writing.
     */
    public static void setAcceptCookie(boolean accept) {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(accept);
        CookieSyncManager.getInstance().sync();
    }

    public static boolean acceptCookie() {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.acceptCookie();
    }

    /**
     * Returns whatever CookieManager holds for url, which is null when it has no cookies for it.
     */
    public static String getCookie(String url) {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.getCookie(url);
    }

    /**
     * Checks whether there are any cookies.
     *
     * @return true if there are cookies, false otherwise
     */
    public static boolean hasCookies() {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        return cookieManager.hasCookies();
    }

    /**
     * Removes expired cookies.
     */
    public static void removeExpiredCookie() {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeExpiredCookie();
        CookieSyncManager.getInstance().sync();
    }



    /**
     * Gets whether cookies are allowed for file scheme URLs.
     * Returns false below API 12.
     */
    public static boolean allowFileSchemeCookies() {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return CookieManager.allowFileSchemeCookies();
        }
        return false;
    }

    /**
     * Sets whether cookies are accepted for file scheme URLs.
     * Has no effect below API 12.
     *
     * @param accept Whether file scheme cookies should be accepted.
     */
    public static void setAcceptFileSchemeCookies(boolean accept) {
        CookieSyncManager.createInstance(ProjectManager.getInstance().getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            CookieManager.setAcceptFileSchemeCookies(accept);
        }
        CookieSyncManager.getInstance().sync();
    }
}
