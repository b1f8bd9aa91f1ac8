package com.lantalio.hy.util;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Which JS handlers a page may call regardless of its host (isAllow), and which it may never call:
 * on an ad page (isReject) or on any other page (isNormalReject).
 */
public class AdAllowHandlerName {

    private static final AdAllowHandlerName INSTANCE = new AdAllowHandlerName();

    /**
     * Handlers that only read harmless info or drive the page's own view.
     */
    private final Set<String> allow = new HashSet<String>(Arrays.asList(
            "hy.getInfo", "native.getDeviceInfo",
            "webview.back", "webview.close",
            "navigation.refresh", "navigator.refresh", "navigation.display", "navigation.displayStatus",
            "showOptionMenu", "hideOptionMenu"));

    /**
     * Handlers an ad page may not call: leaving the app, user files and calendar, uploads.
     */
    private final Set<String> adReject = new HashSet<String>(Arrays.asList(
            "scheme", "schemeForResult", "business.openScheme",
            "insertCalendarEvent", "deleteCalendarEvent",
            "chooseImage", "chooseImage.v1", "uploadImage.v1"));

    public static AdAllowHandlerName getInstance() {
        return INSTANCE;
    }

    public boolean isReject(String handlerName) {
        return TextUtils.isEmpty(handlerName) || adReject.contains(handlerName);
    }

    public boolean isNormalReject(String handlerName) {
        return TextUtils.isEmpty(handlerName);
    }

    public boolean isAllow(String handlerName) {
        return handlerName != null && allow.contains(handlerName);
    }
}
