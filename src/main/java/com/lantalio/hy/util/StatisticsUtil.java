/*
 * Sends hybrid page and resource events to an optional logging component that is reached only
 * through reflection, so nothing here links against it at compile time. Each public method first
 * asks isAvaliable whether that component's version is at least 8. It then builds a small
 * JSONObject whose url has its query stripped by clearUrlQuery, and hands invokeQAV a type tag
 * plus a "prefix:json" string. Page and plugin events use type "hy"; offline resource events use
 * type "qp". Every reflective failure is caught and printed, so a missing component only means
 * that no event is sent.
 */
package com.lantalio.hy.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lantalio.hy.res.HyResInitializer;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsUtil {
    /**
     * 页面打开
     */
    public static void webViewLoadUrlInit(String url)
    {
        if (isAvaliable())
        {
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("url",clearUrlQuery(url));
                // time is wall-clock milliseconds since the epoch, which lets the init, start and
                // end events for one url be compared.
                jsonObject.put("time",System.currentTimeMillis());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // The event is still sent if a put failed, carrying whatever fields were added before
            // the exception.
            invokeQAV("hy","web_init:"+jsonObject.toString());
        }
    }

    /**
     * 开始加载页面，相对于webViewLoadUrlInit更接近真实加载耗时
     */
    public static void webViewLoadUrlStart(String url) {
        if (isAvaliable()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("url", clearUrlQuery(url));
                jsonObject.put("time", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            invokeQAV("hy", "web_start:" + jsonObject.toString());
        }
    }

    /**
     * 页面加载完成
     */
    public static void webViewLoadUrlEnd(String url) {
        if (isAvaliable()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("url", clearUrlQuery(url));
                jsonObject.put("time", System.currentTimeMillis());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            invokeQAV("hy", "web_end:" + jsonObject.toString());
        }
    }

    /**
     * 页面加载失败
     */
    public static void webViewLoadUrlError(String url, String desc, int errorCode) {
        if (isAvaliable()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("url", clearUrlQuery(url));
                jsonObject.put("time", System.currentTimeMillis());
                jsonObject.put("errcode", errorCode);
                jsonObject.put("errmsg", desc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            invokeQAV("hy", "web_error:" + jsonObject.toString());
        }
    }

    public static void pluginStatistics(String url, String hybridId, String handlerName) {
        if (isAvaliable()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("url", clearUrlQuery(url));
                jsonObject.put("hybridId", hybridId);
                jsonObject.put("plguinName", handlerName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            invokeQAV("hy", "plugin:" + jsonObject.toString());
        }
    }

    public static void hyLogInfo(String url, String tag, String msg) {
        if (isAvaliable()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("url", clearUrlQuery(url));
                // The caller's tag becomes the JSON key, so a tag of "url" would overwrite the
                // cleaned url set just above.
                jsonObject.put(tag, msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            invokeQAV("hy", "logInfo:" + jsonObject.toString());
        }
    }

    /**
     * 加载本地化资源时的统计（字体和图片除外）
     */
    public static void resourcesStatictics(String hybridid , int version , String url , boolean isExist) {
        // Nothing is logged when the resource was not found locally. Among found resources, fonts
        // and images are skipped, while an empty url is still logged, with url "".
        if (isAvaliable() && isExist) {
            if (TextUtils.isEmpty(url) || (!UrlUtils.isFont(url) && !UrlUtils.isImg(url)))
            {
                offLineStatics(hybridid,version,url);
            }
        }
    }

    private static void offLineStatics(String hybridid , int version , String url) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Android's JSONObject.put removes the key for a null value, so a null hybridid is
            // sent as an empty string to keep the field present.
            jsonObject.put("hybridid",hybridid==null?"":hybridid);
            jsonObject.put("ver",version);
            jsonObject.put("url",clearUrlQuery(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
        invokeQAV("qp","offline:"+jsonObject.toString());
    }

    /**
     * Counterpart of offLineStatics under the "online" prefix, carrying only the cleaned url.
     */
    private static void onlineStatics (String url){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url",clearUrlQuery(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
        invokeQAV("qp","online:"+jsonObject.toString());
    }

    /**
     * 版本判断，通过反射获取qav的版本号，不低于8时可用
     */
    private static boolean isAvaliable(){
        // Any failure, such as the class or method being absent or the result not being an
        // Integer, is caught below and counts as unavailable.
        try {
            @SuppressWarnings("rawtypes")
            Class versionUtilsCls = Class.forName("com.lantalio.atomenv.version.VersionUtils");
            Method mtd =   versionUtilsCls.getDeclaredMethod("getAtomVersionCode", String.class);
            mtd.setAccessible(true);

            // The method is static, so invoke gets a null receiver; the package-name argument
            // selects whose version is returned.
            int versionCode = (Integer)mtd.invoke(null, "com.lantalio.qav");
            if (versionCode >= 8) {
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void invokeQAV(String type, String content) {
        try {
            @SuppressWarnings("rawtypes")
            Class qavlogClz = Class.forName("com.lantalio.qav.uelog.QAVLog");
            Method getInstanceMtd = qavlogClz.getMethod("getInstance", Context.class);

            // The instance is fetched again on every event through the static
            // getInstance(Context).
            Object qavInstance = getInstanceMtd.invoke(null, HyResInitializer.getContext());

            // logForHybrid is looked up by its single String[] parameter;
            // Array.newInstance(String.class, 0).getClass() yields String[].class.
            @SuppressWarnings("rawtypes")
            Method logmtd = qavlogClz.getMethod("logForHybrid", new Class[]{
                    Array.newInstance(String.class, 0).getClass()
            });

            String[] params = (String[])Array.newInstance(String.class, 2);
            Array.set(params, 0, type);
            Array.set(params, 1, content);
            // The String[] is wrapped in an Object[] so that Method.invoke passes it as the one
            // array argument instead of spreading its two strings as separate arguments.
            logmtd.invoke(qavInstance, new Object[]{params});
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

	/*
	 * 统计用的URL：去掉query；如果url含有#，fragment中?之后和&之后的内容也一律去除
	 */
    private static String clearUrlQuery(String url) {
        // Null or empty urls become "", so callers always put a non-null string.
        if (TextUtils.isEmpty(url))
            return "";

        Uri uri = Uri.parse(url);
        Uri.Builder uriBuilder = uri.buildUpon().clearQuery();

        String fragment = uri.getFragment();
        if (fragment != null){
            if (fragment.contains("?")){
                // A fragment that ends in a bare "?" keeps it, because split drops the trailing
                // empty piece and leaves only one element.
                String[] strs = fragment.split("\\?");
                if (strs != null && strs.length > 1){
                    fragment = strs[0];
                }
            }
            if (fragment != null && fragment.contains("&")){
                // Cuts at the first &, e.g. "/list&tab=2" becomes "/list"; this also runs when the
                // fragment had no ?.
                fragment = fragment.substring(0, fragment.indexOf("&"));

            }
            uriBuilder.fragment(fragment);
        }
        return uriBuilder.build().toString();
    }
}
