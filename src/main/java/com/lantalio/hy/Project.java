package com.lantalio.hy;

import com.lantalio.hy.bridge.Bridge;
import com.lantalio.hy.bridge.IBridge;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.plugin.PluginManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One hybrid app (offline package), named by its hybrid id: its bridge, its plugins and the web
 * views that show its pages. Must be created on a Looper thread, since the Bridge makes a Handler.
 */
public class Project {

    private final String hybridId;
    private final PluginManager pluginManager;
    private final IBridge bridge;
    private final List<IHyWebView> hyIWebViews = new CopyOnWriteArrayList<IHyWebView>();

    public Project(String hybridId) {
        this.hybridId = hybridId;
        this.pluginManager = new PluginManager();
        this.bridge = new Bridge(pluginManager);
    }

    public String getHybridId() {
        return hybridId;
    }

    public IBridge getBridge() {
        return bridge;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * A thread-safe list; iterating it while views are added or removed is safe.
     */
    public List<IHyWebView> getHyIWebViews() {
        return hyIWebViews;
    }

    public void addHyWebView(IHyWebView hyWebView) {
        if (hyWebView != null && !hyIWebViews.contains(hyWebView)) {
            hyIWebViews.add(hyWebView);
        }
    }

    public void removeHyWebView(IHyWebView hyWebView) {
        hyIWebViews.remove(hyWebView);
    }
}
