/*
 * Carries JSON messages between native code and the page inside an IHyWebView. Messages from the
 * page enter through receive(): those with a responseId complete a pending native request, and the
 * rest go to PluginManager as a ContextParam carrying this bridge so plugins can answer through
 * response(). Outgoing messages are built by formatSendMsg into a guarded call to
 * WebViewJavascriptBridge._android2js and run by evaluateJavascript on the main thread. requestTo
 * keeps its INativeResponse in notifys under a fresh callback id until a reply with that id
 * arrives or destory() clears the map.
 */
package com.lantalio.hy.bridge;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.Project;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.INativeResponse;
import com.lantalio.hy.plugin.PluginManager;
import com.lantalio.hy.util.LogUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Bridge implements IBridge {
    private PluginManager pluginManager = null;
    /**
     * A Handler built without a Looper binds to the constructing thread, so the Bridge must be
     * created on the main thread for reposted work in evaluateJavascript and receive to run there.
     */
    private Handler handler = new Handler();
    /**
     * Pending requests keyed by callback id; the map is synchronized because receive removes
     * entries on whatever thread calls it while evaluateJavascript adds them on the main thread.
     */
    private Map<String, INativeResponse> notifys = Collections.synchronizedMap(new HashMap<String, INativeResponse>());

    public Bridge(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * Outgoing callback ids are this prefix followed directly by a random UUID, e.g. "native" plus
     * a 36-character UUID string.
     */
    private static final String ID_PREFIX = "native";

    /**
     * A non-empty responseId marks a reply: its listener is removed first, so a duplicate reply
     * finds nothing, and receive(responseData) is posted to the handler. Any other message is a
     * call from the page and goes to PluginManager with its callbackId, data, handler name, view
     * and this bridge. Any exception, such as malformed JSON or a top-level value that is not an
     * object, is caught and only logged.
     */
    @Override
    public void receive(IHyWebView hyView, String json) {
        LogUtil.i("TEST", "receive json=" + json + "| thread = " + Thread.currentThread().getName());

        ContextParam param = new ContextParam();
        try {
            JSONObject jsonObject = (JSONObject) JSONObject.parse(json);
            String responseId = jsonObject.getString("responseId");
            final String handlerName = jsonObject.getString("handlerName");
            final JSONObject responseData = jsonObject.getJSONObject("responseData");
            if (!TextUtils.isEmpty(responseId)) {
                final INativeResponse pluginListener = notifys.remove(responseId);
                LogUtil.i("TEST..........", "responseId:" + responseId + ".....plugin=" + pluginListener);
                LogUtil.i("TEST", "移除 INativeResponse = " + pluginListener);
                if (null != pluginListener) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pluginListener.receive(responseData);
                        }
                    });

                }
            } else {
                param.id = jsonObject.getString("callbackId");
                param.data = jsonObject.getJSONObject("data");
                // Plugins receive an empty object rather than null when the page sends no data.
                param.data = null == param.data ? new JSONObject() : param.data;
                param.hyView = hyView;
                param.handlerName = handlerName;
                param.bridge = this;

                pluginManager.receiveMessge(param);
                LogUtil.i("TEST", "CALLBACK_ID");
                LogUtil.i("TEST", "CALLBACK_ID data:" + param.data);
            }

        } catch (Exception e) {
            LogUtil.e("TEST", e.getMessage());

        }
    }

    /**
     * One-way message: a callback id is generated but nothing is registered for it, so a reply
     * from the page finds no listener in receive.
     */
    @Override
    public void sendTo(IHyWebView hyView, String handlerName, JSONObject json) {
        String jscode = formatSendMsg(handlerName, getCallbackId(), json);
        evaluateJavascript(jscode, null, hyView, null);
    }

    @Override
    public void sendAll(Project project, String handlerName, JSONObject json) {
        // Does nothing when the project's hybrid id equals "HybridId"; otherwise every non-null
        // view gets its own message with its own callback id.
        if (!"HybridId".equals(project.getHybridId())) {
            List<IHyWebView> hyViews = project.getHyIWebViews();
            for (IHyWebView hyView : hyViews) {
                if (hyView != null) {
                    String jscode = formatSendMsg(handlerName, getCallbackId(), json);
                    evaluateJavascript(jscode, null, hyView, null);
                }
            }
        }
    }

    /**
     * Answers a page call using the id the plugin received in ContextParam; code and msg are only
     * passed on the failure path, and null data becomes an empty object.
     */
    @Override
    public void response(IHyWebView hyView, String id, boolean ret, int code, String msg, JSONObject data) {
        if (data == null) {
            data = new JSONObject();
        }
        JSONObject result;
        if (ret) {
            result = BridgeData.responseSuccess(id, data);
        } else {
            result = BridgeData.responseFail(id, code, msg, data);
        }
        evaluateJavascript(getInvokeJsString(result.toString()), null, hyView, null);
    }


    /**
     * The same callback id goes into the script and into notifys, which lets receive route the
     * page's reply back to this response.
     */
    @Override
    public void requestTo(IHyWebView hyView, String handlerName, INativeResponse response, JSONObject data) {
        String callbackId = getCallbackId();
        String jscode = formatSendMsg(handlerName, callbackId, data);
        evaluateJavascript(jscode, callbackId, hyView, response);
    }

    /**
     * The extra script runs in the same evaluation right after the bridge call and is skipped when
     * empty.
     */
    @Override
    public void sendTo(IHyWebView hyView, String handlerName, JSONObject data, String javascriptCode) {
        String jscode = formatSendMsg(handlerName, getCallbackId(), data);
        jscode = TextUtils.isEmpty(javascriptCode) ? jscode : jscode + javascriptCode;
        evaluateJavascript(jscode, null, hyView, null);

    }

    @Override
    public void requestTo(IHyWebView hyView, String handlerName, INativeResponse response, JSONObject data, String javascriptCode) {
        String callbackId = getCallbackId();
        String jscode = formatSendMsg(handlerName, callbackId, data);
        jscode = TextUtils.isEmpty(javascriptCode) ? jscode : jscode + javascriptCode;
        evaluateJavascript(jscode, callbackId, hyView, response);
    }

    private String getCallbackId() {
        return ID_PREFIX + UUID.randomUUID().toString();
    }

    /**
     * A null request object from BridgeData becomes an empty string, which still produces an
     * _android2js('') call.
     */
    private String formatSendMsg(String handlerName, String callbackId, JSONObject data) {
        JSONObject invokeJs = BridgeData.requestJson(handlerName, callbackId, data);
        String result = json2String(invokeJs);
        return getInvokeJsString(result);
    }

    // Runs on the main thread; calls from other threads are reposted to the handler.
    private void evaluateJavascript(final String javascriptCode, final String callbackId, final IHyWebView hyView, final INativeResponse response) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            LogUtil.i("TEST", " evaluate javascript  = " + javascriptCode);
            // The response is started and registered before loadUrl, so its entry already exists
            // by the time the page can reply.
            if (null != response) {
                response.start();
                LogUtil.i("TEST..........", "callbackId:" + callbackId + "..res=" + response);
                notifys.put(callbackId, response);
            }
            // With a null view a response is still registered but no script runs, so it stays in
            // notifys until destory().
            if (null != hyView) {
                LogUtil.i("TEST", "添加 INativeResponse = " + response + "; callbackId" + callbackId);
                // The void function wrapper makes the javascript: URL evaluate to undefined.
                // Because of this, the WebView keeps the current page instead of showing a result.
                // The WebView percent-decodes the URL, so each "%" goes in as "%25".
                hyView.loadUrl("javascript:void function(){" + javascriptCode.replace("%", "%25") + "}()");
            }
        } else {
            // Off the main thread the whole call is reposted unchanged, and registration happens
            // only when it runs on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(javascriptCode, callbackId, hyView, response);
                }
            });
        }
    }

    private String json2String(JSONObject json) {
        String result = "";
        if (json != null) {
            result = json.toString();
        }
        return result;
    }

    /**
     * The && guards make the script a no-op when the page has no
     * WebViewJavascriptBridge._android2js. For example, the JSON {"a":"it's"} becomes
     * _android2js('{"a":"it\'s"}').
     */
    private String getInvokeJsString(String json) {
        return "window.WebViewJavascriptBridge&&WebViewJavascriptBridge._android2js&&WebViewJavascriptBridge._android2js"
                + String.format("('%s')", doubleEscapeString(json)) + ";";
    }

    // Escapes the text so it can sit inside a single-quoted JS string literal.
    private String doubleEscapeString(String javascript) {
        // Null or empty input is returned unchanged; the builder capacity of twice the length
        // covers the case where every character is escaped.
        if (!TextUtils.isEmpty(javascript)) {
            final int length = javascript.length();
            final StringBuilder filtered = new StringBuilder(length * 2);
            for (int i = 0; i < length; i++) {
                char c = javascript.charAt(i);
                switch (c) {
                    case '\'':
                        filtered.append('\\').append('\'');
                        break;
                    // Doubling backslashes keeps JSON escapes intact: JSON text containing a\nb is
                    // written as a\\nb in the literal, which JavaScript reads back as a\nb for the
                    // page to parse.
                    case '\\':
                        filtered.append('\\').append('\\');
                        break;
                    case '\f':
                        filtered.append('\\').append('f');
                        break;
                    case '\n':
                        filtered.append('\\').append('n');
                        break;
                    case '\r':
                        filtered.append('\\').append('r');
                        break;
                    default:
                        filtered.append(c);
                }
            }
            javascript = filtered.toString();
        }
        return javascript;
    }

    /**
     * Drops every pending listener without calling it, so outstanding requests never receive a
     * reply.
     */
    @Override
    public void destory() {
        notifys.clear();
    }
}
