/*
 * Carries the options a hybrid page is opened with as mutable fields with defaults, plus a string
 * map of per-page user data. Setters store values as given, except setUrl and setName, which turn
 * null into an empty string so getUrl and getName never return null. copyTo overwrites every field
 * of another instance and gives the target its own user-data map. isADBrowser compares the navibar
 * type with a fixed marker.
 */
package com.lantalio.hy.hywebview;

import java.util.HashMap;
import java.util.Map;

/**
 * The attributes a hybrid page was opened with (parsed from the hy scheme or the open JSON), plus
 * per-page user data.
 */
public class HyWebViewInfo {

    /**
     * The navibar type that marks an ad browser page.
     */
    private static final String AD_BROWSER_TYPE = "navibar-ad";

    /**
     * Placeholder id kept until setHybridId is called; the setter stores null as given.
     */
    private String hybridId = "HybridId";
    private String url = "";
    private String name = "";
    private String navibarType;
    private String orientation;
    private String animate;
    private String navigation;
    private String rmenu;
    private String mixedMode;
    private String method;
    private String postData;
    private String initData;
    private String loadViewModule;
    private String loadingViewAlpha;
    /**
     * A page shows the loading view unless setShowLoading(false) is called.
     */
    private boolean showLoading = true;
    /**
     * Stays 0 when setFrameType is never called.
     */
    private int frameType;
    /**
     * Keys and values are stored as given; HashMap accepts null for both.
     */
    private Map<String, String> userData = new HashMap<String, String>();

    public static boolean isADBrowser(String type) {
        // equals is called on the constant, so a null type returns false instead of throwing.
        return AD_BROWSER_TYPE.equals(type);
    }

    public boolean isADBrowser() {
        return isADBrowser(navibarType);
    }

    public void copyTo(HyWebViewInfo target) {
        target.hybridId = hybridId;
        target.url = url;
        target.name = name;
        target.navibarType = navibarType;
        target.orientation = orientation;
        target.animate = animate;
        target.navigation = navigation;
        target.rmenu = rmenu;
        target.mixedMode = mixedMode;
        target.method = method;
        target.postData = postData;
        target.initData = initData;
        target.loadViewModule = loadViewModule;
        target.loadingViewAlpha = loadingViewAlpha;
        target.showLoading = showLoading;
        target.frameType = frameType;
        // A new map, so later setUserData calls on either instance do not reach the other. The
        // strings themselves are shared, which is harmless because Java strings are immutable.
        target.userData = new HashMap<String, String>(userData);
    }

    public String getHybridId() {
        return hybridId;
    }

    public void setHybridId(String hybridId) {
        this.hybridId = hybridId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        // null is stored as an empty string, so a page opened without a URL still has a non-null
        // url.
        this.url = url == null ? "" : url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getNavibarType() {
        return navibarType;
    }

    public void setNavibarType(String navibarType) {
        this.navibarType = navibarType;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getAnimate() {
        return animate;
    }

    public void setAnimate(String animate) {
        this.animate = animate;
    }

    public String getNavigation() {
        return navigation;
    }

    public void setNavigation(String navigation) {
        this.navigation = navigation;
    }

    public String getRmenu() {
        return rmenu;
    }

    public void setRmenu(String rmenu) {
        this.rmenu = rmenu;
    }

    public String getMixedMode() {
        return mixedMode;
    }

    public void setMixedMode(String mixedMode) {
        this.mixedMode = mixedMode;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPostData() {
        return postData;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public String getInitData() {
        return initData;
    }

    public void setInitData(String initData) {
        this.initData = initData;
    }

    public String getLoadViewModule() {
        return loadViewModule;
    }

    public void setLoadViewModule(String loadViewModule) {
        this.loadViewModule = loadViewModule;
    }

    public String getLoadingViewAlpha() {
        return loadingViewAlpha;
    }

    public void setLoadingViewAlpha(String loadingViewAlpha) {
        this.loadingViewAlpha = loadingViewAlpha;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    public void setUserData(String key, String value) {
        // Putting an existing key replaces its earlier value.
        userData.put(key, value);
    }

    public String getUserData(String key) {
        // Returns null both for a key never set and for a key stored with a null value.
        return userData.get(key);
    }
}
