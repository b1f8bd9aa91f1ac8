/*
 * Keeps, for each web view, the set of event names its page has subscribed to, so native senders
 * such as NetworkListener can find whom to notify. Add and remove requests update both the web
 * view itself, through its EventListener side, and a static weak map. getListeners scans that map
 * for one event name. Every access to the map holds the map's own lock. The weak keys let a web
 * view drop out of the map once nothing else refers to it.
 */
package com.lantalio.hy.plugin.event;

import android.text.TextUtils;

import com.lantalio.hy.context.EventListener;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 页面添加/移除要监听的事件名，例如"network.onChange"
 */
public class EventListenerPlugin implements HyPlugin {

    /**
     * Event names per web view, read by the native senders (NetworkListener).
     */
    private static final Map<IHyWebView, Set<String>> listeners = new WeakHashMap<IHyWebView, Set<String>>();

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "event.addEventListener|event.removeEventListener")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        IHyWebView hyView = jsResponse.getContextParam().hyView;
        String name = jsResponse.getContextParam().data.getString("name");
        if (TextUtils.isEmpty(name)) {
            jsResponse.error(10004, "参数错误", null);
            return;
        }
        // The lookup and the set update happen under one lock, so a concurrent getListeners never
        // sees a half-made entry.
        synchronized (listeners) {
            Set<String> names = listeners.get(hyView);
            if ("event.addEventListener".equals(handlerName)) {
                ((EventListener) hyView).addEventListener(name);
                // The first add for a web view creates its set. Because it is a HashSet, adding
                // the same name twice leaves a single entry.
                if (names == null) {
                    names = new HashSet<String>();
                    listeners.put(hyView, names);
                }
                names.add(name);
            } else {
                ((EventListener) hyView).removeEventListener(name);
                // Removing a name from a web view that never added anything leaves the map
                // unchanged.
                if (names != null) {
                    names.remove(name);
                }
            }
        }
        jsResponse.success(null);
    }

    /**
     * The web views that have added this event name.
     */
    static List<IHyWebView> getListeners(String name) {
        // Matches are copied into a new list, so the caller can iterate and send without holding
        // the lock. For example, if view A added "network.onChange" and view B did not, the result
        // is [A].
        List<IHyWebView> result = new ArrayList<IHyWebView>();
        synchronized (listeners) {
            for (Map.Entry<IHyWebView, Set<String>> entry : listeners.entrySet()) {
                if (entry.getValue().contains(name)) {
                    result.add(entry.getKey());
                }
            }
        }
        return result;
    }
}
