package com.lantalio.hy.filter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Global filters added at init; every hybrid web view runs them before its own filters.
 */
public class FilterControler {

    private static final FilterControler instance = new FilterControler();

    private final List<IFilter> filters = new CopyOnWriteArrayList<IFilter>();

    private FilterControler() {
    }

    public static FilterControler getInstance() {
        return instance;
    }

    public void add(IFilter filter) {
        if (filter != null && !filters.contains(filter)) {
            filters.add(filter);
        }
    }

    /**
     * A live, thread-safe list; it may be iterated on the WebView IO thread.
     */
    public List<IFilter> getFilters() {
        return filters;
    }
}
