/*
 * Lets page JavaScript open a scheme URL, either fire-and-forget or waiting for a result.
 * receiveJsMsg checks the "scheme" field, then tries the standalone path, which opens the URL with
 * a plain ACTION_VIEW intent when its scheme is in the standalone list; otherwise it hands the URL
 * to the shared scheme dispatcher. For the result form, each call gets a request code and its
 * JSResponse is parked in pendingResponses. A page status registered on the web view answers it
 * from onActivityResult. index and pendingResponses are per-plugin state that the lifecycle
 * methods reset.
 */
package com.lantalio.hy.plugin.scheme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.context.AbstractHyPageStatus;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.scheme.IHyStandaloneScheme;
import com.lantalio.hy.util.scheme.SchemeDispatcherControler;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * js发起scheme调用，端内使用SchemeDispatcherControler提供的分发器进行跳转，带返回值时内部使用startActivityForResult
 * <p>
 * 端外使用系统原生调用，带返回值时内部使用startActivityForResult
 */
public class SchemeResult implements HyPlugin {

    /**
     * Request codes start here: the first result call uses 16, the next 17, and so on.
     */
    private static final int BASE_ID = 16;

    private int index = 0;
    /**
     * Keyed by request code as a decimal string. An entry lives until onActivityResult answers it,
     * a standalone launch throws, or onDestory clears everything.
     */
    private Map<String, JSResponse> pendingResponses = new HashMap<String, JSResponse>();

    @Override
    public void onCreate() {
        index = 0;
    }

    @Override
    public void onDestory() {
        pendingResponses.clear();
        index = 0;
    }

    @Override
    @PluginAnnotation(name = "scheme|schemeForResult|business.openScheme")
    public void receiveJsMsg(JSResponse response, String function) {
        if (response != null) {
            ContextParam contextParam = response.getContextParam();
            if (contextParam != null) {
                JSONObject data = contextParam.data;
                if (data == null) {
                    response.error(10004, "参数错误", data);
                    return;
                }
                String scheme = data.getString("scheme");
                if (TextUtils.isEmpty(scheme)) {
                    response.error(10004, "参数错误", null);
                    return;
                }
                // 通过IHyWebView和PageStatus，拿到Context，可以打开系统Activity
                IHyWebView hyView = contextParam.hyView;
                if (hyView != null) {
                    // "scheme" and "business.openScheme" behave alike. When hyView is null, or
                    // function matches none of the three names, no response is sent.
                    if ("scheme".equals(function) || "business.openScheme".equals(function)) {
                        // 普通scheme，不带返回值
                        if (!handleStandaloneScheme(hyView.getContext(), scheme, response)) {
                            SchemeDispatcherControler.getInstance().getHySchemeDispatcher().sendScheme(hyView.getContext(), scheme);
                            response.success(null);
                        }
                    } else if ("schemeForResult".equals(function)) {
                        // A fresh page status is created for each call. Each one answers only a
                        // request code it still finds in pendingResponses, so several pending
                        // calls can coexist.
                        HyPageStatusImpl pageStatus = new HyPageStatusImpl(hyView);
                        hyView.addHyPageStatus(pageStatus);
                        int requestCode = index++ + BASE_ID;
                        // The response is stored before launching, so a result delivered for this
                        // code finds it.
                        pendingResponses.put("" + requestCode, response);
                        if (!handleStandaloneScheme(hyView.getContext(), scheme, requestCode, response)) {
                            SchemeDispatcherControler.getInstance().getHySchemeDispatcher().sendSchemeForResult(hyView.getContext(), scheme, requestCode);
                        } else if (!pendingResponses.containsKey("" + requestCode)) {
                            // The launch failed and was answered with an error: no result will come.
                            hyView.removePageStatus(pageStatus);
                        }
                    }
                }
            }
        }
    }


    // 解析Bundle至Json
    private String getJson(Bundle bundle) {
        // Returns null for a null bundle. Otherwise every key becomes a JSON field whose value is
        // converted by wrap, e.g. extras name="a" and ids=int[]{1,2} give a "name" field of "a"
        // and an "ids" field of [1,2].
        if (bundle == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            Object object = bundle.get(key);
            try {
                json.put(key, wrap(object));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    @SuppressWarnings("rawtypes")
    public static Object wrap(Object o) {
        try {
            if (o == null) {
                return "";
            }
            if ((o instanceof JSONArray) || (o instanceof JSONObject)) {
                return o;
            }
            if (o instanceof List) {
                return new JSONArray((List) o);
            } else if (o.getClass().isArray()) {
                return toJSONArray(o);
            }
            if (o instanceof Map) {
                return new JSONObject((Map) o);
            } else if ((o instanceof Boolean) || (o instanceof Byte) || (o instanceof Character) || (o instanceof Double)
                    || (o instanceof Float) || (o instanceof Integer) || (o instanceof Long)
                    || (o instanceof Short) || (o instanceof String)) {
                return o;

            } else if (o.getClass().getPackage().getName().startsWith("java.")) {
                return o.toString();
            }
        } catch (Exception localException) {
            return null;
        }
        return null;
    }

    /**
     * Each element goes through wrap, so nested arrays become nested JSON arrays. Array.get boxes
     * primitive elements, e.g. int[]{1,2} gives [1,2].
     */
    public static JSONArray toJSONArray(Object array) throws JSONException {
        JSONArray result = new JSONArray();
        if (!array.getClass().isArray()) {
            throw new JSONException("Not a primitive array: " + array.getClass());
        }
        final int length = Array.getLength(array);
        for (int i = 0; i < length; ++i) {
            result.add(wrap(Array.get(array, i)));
        }
        return result;
    }

    class HyPageStatusImpl extends AbstractHyPageStatus {
        private IHyWebView hyWebView = null;

        public HyPageStatusImpl(IHyWebView view) {
            this.hyWebView = view;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Every registered page status sees each result. Only the one whose request code is
            // still pending replies, then drops its entry and removes itself from the web view.
            String key = "" + requestCode;
            JSResponse response = pendingResponses.get(key);
            if (response != null) {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = intent == null ? null : intent.getExtras();
                    String jsonString = getJson(bundle);
                    JSONObject sendData = JSONObject.parseObject(jsonString);
                    response.success(sendData);
                } else {
                    // Cancelled or other non-OK results still report success, with an empty
                    // object, so the JS call always completes.
                    JSONObject sendData = new JSONObject();
                    response.success(sendData);
                }
                pendingResponses.remove(key);
                if (hyWebView != null) {
                    hyWebView.removePageStatus(this);
                }
            }
        }
    }


    /**
     * Drops the pending entry when the launch threw, which lets receiveJsMsg detect the failure
     * afterwards. Returns true when the scheme was standalone, whether it opened or failed, and
     * false otherwise.
     */
    private boolean handleStandaloneScheme(Context context, String scheme, int requestCode, JSResponse response) {
        int result = openStandaloneSchemeForResult(context, scheme, requestCode);
        if (result < 0) {
            pendingResponses.remove("" + requestCode);
        }
        return handleStandaloneSchemeResult(result, response);
    }

    private static boolean handleStandaloneScheme(Context context, String scheme, JSResponse response) {
        int result = openStandaloneScheme(context, scheme);
        // Only a successful direct launch replies here. A failure gets its error from
        // handleStandaloneSchemeResult, and an unrecognised scheme gets no reply so the caller can
        // dispatch it.
        if (result == 1) {
            response.success(null);
        }
        return handleStandaloneSchemeResult(result, response);
    }

    private static boolean handleStandaloneSchemeResult(int result, JSResponse response) {
        // Maps the open codes: -1 sends an error and returns true, 1 returns true, and 0 returns
        // false with no reply.
        if (result < 0) {
            response.error(-1, "独立scheme跳转失败，请检查是否安装对应App", null);
        }
        return result != 0;
    }

    /**
     * @return -1异常，0不能识别scheme，1已通过系统原生能力打开scheme
     */
    public static int openStandaloneScheme(Context context, String scheme) {
        return openSchemeForResult(context, scheme, false, 0);
    }

    /**
     * @return -1异常，0不能识别scheme，1已通过系统原生能力打开scheme
     */
    public static int openStandaloneSchemeForResult(Context context, String scheme, int requestCode) {
        return openSchemeForResult(context, scheme, true, requestCode);
    }

    private static int openSchemeForResult(Context context, String scheme, boolean forResult, int requestCode) {
        try {
            Uri uri = parseStandaloneSchemeUri(scheme);
            if (uri == null) {
                return 0;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // For a result the context must be an Activity; otherwise the cast throws, which is
            // caught below and reported as -1.
            if (forResult) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
            return 1;
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return -1;
    }

    /**
     * 解析独立scheme，只解析，scheme须在独立scheme列表中
     *
     * @return scheme不在列表中或解析异常则返回null
     */
    public static Uri parseStandaloneSchemeUri(String schemeStr) {
        try {
            Uri uri = Uri.parse(schemeStr);
            IHyStandaloneScheme standaloneScheme = SchemeDispatcherControler.getInstance().getHyStandaloneScheme();
            if (standaloneScheme.getSchemeList().contains(uri.getScheme())) {
                return uri;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return null;
    }
}
