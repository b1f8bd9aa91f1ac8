/*
 * Keeps in memory the page state a hybrid web view needs, and leaves the actual web view methods
 * of IHyWebViewV1 to subclasses. The collections are thread-safe, so filters, statuses and event
 * names may be changed on one thread while another reads them. getFilters merges the global
 * filters of FilterControler with this view's own. onDestory drops everything except the page
 * info.
 */
package com.lantalio.hy.context;

import com.lantalio.hy.Project;
import com.lantalio.hy.filter.FilterControler;
import com.lantalio.hy.filter.IFilter;
import com.lantalio.hy.hywebview.HyWebViewInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state every hybrid web view implementation shares: project, plugin handler, filters, page
 * statuses, listened event names and the page info.
 */
public abstract class AbstractHyWebView implements IHyWebViewV1 {

    private Project project;
    private PluginHandler pluginHandler;
    // read on the WebView IO thread while the main thread may add filters
    private final List<IFilter> filters = new CopyOnWriteArrayList<IFilter>();
    /**
     * Insertion-ordered and free of duplicates: a status registered twice is stored once, and the
     * snapshot lists statuses in registration order.
     */
    private final Set<IHyPageStatus> pageStatuses = Collections.synchronizedSet(new LinkedHashSet<IHyPageStatus>());
    private final Set<String> eventNames = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * Final and created with the view, so getHyWebViewInfo always returns the same object, and
     * onDestory leaves it as it is.
     */
    private final HyWebViewInfo hyWebViewInfo = new HyWebViewInfo();

    @Override
    public void setProject(Project project) {
        this.project = project;
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public void setPluginHandler(PluginHandler pluginHandler) {
        this.pluginHandler = pluginHandler;
    }

    @Override
    public PluginHandler getPluginHandler() {
        return pluginHandler;
    }

    @Override
    public void addFilter(IFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
    }

    @Override
    public void removeFilter(IFilter filter) {
        filters.remove(filter);
    }

    /**
     * The global filters of FilterControler come first, then this view's own.
     */
    @Override
    public List<IFilter> getFilters() {
        // A new list on every call, so a caller may sort or change it without touching the stored
        // filters; a null global list just adds nothing.
        List<IFilter> all = new ArrayList<IFilter>();
        List<IFilter> global = FilterControler.getInstance().getFilters();
        if (global != null) {
            all.addAll(global);
        }
        all.addAll(filters);
        return all;
    }

    @Override
    public boolean addHyPageStatus(IHyPageStatus hyPageStatus) {
        // Returns false for null and for a status already present, with the set left unchanged.
        return hyPageStatus != null && pageStatuses.add(hyPageStatus);
    }

    @Override
    public boolean removePageStatus(IHyPageStatus hyPageStatus) {
        return pageStatuses.remove(hyPageStatus);
    }

    @Override
    public boolean constainsPageStatus(IHyPageStatus hyPageStatus) {
        return pageStatuses.contains(hyPageStatus);
    }

    /**
     * A copy, so a status may remove itself while the caller iterates.
     */
    @Override
    public Set<IHyPageStatus> getHyPageStatusSet() {
        // Copying iterates the set, so it holds the wrapper's lock to keep a concurrent add or
        // remove from breaking the copy.
        synchronized (pageStatuses) {
            return new LinkedHashSet<IHyPageStatus>(pageStatuses);
        }
    }

    @Override
    public void clearPageStatus() {
        pageStatuses.clear();
    }

    @Override
    public void addEventListener(String name) {
        if (name != null) {
            eventNames.add(name);
        }
    }

    @Override
    public void removeEventListener(String name) {
        eventNames.remove(name);
    }

    @Override
    public HyWebViewInfo getHyWebViewInfo() {
        return hyWebViewInfo;
    }

    @Override
    public void onDestory() {
        project = null;
        pluginHandler = null;
        filters.clear();
        pageStatuses.clear();
        eventNames.clear();
    }
}
