/*
 * Adapts a caller-owned list to an AdapterView. getView reuses convertView when the list recycles
 * one, calls newView only when it is null, and then always calls bindView with the item at that
 * position. Subclasses cache child views with setIdToTag in newView and read them back with
 * getViewFromTag in bindView, so each bind avoids findViewById.
 */
package com.lantalio.hy.fragment;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类：子类实现newView创建条目，bindView填充数据；子View缓存在条目根View的tag里
 */
public abstract class QSimpleAdapter<T> extends BaseAdapter {
    protected Context mContext;
    private List<T> mObjects;

    public QSimpleAdapter(Context context, List<T> objects) {
        mContext = context;
        // The list is kept by reference, so changes made to it appear after notifyDataSetChanged.
        mObjects = objects;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(mContext, parent);
        }
        bindView(view, mContext, getItem(position), position);
        return view;
    }

    protected abstract View newView(Context context, ViewGroup parent);

    protected abstract void bindView(View view, Context context, T item, int position);

    protected View inflate(int layout, ViewGroup parent) {
        return LayoutInflater.from(mContext).inflate(layout, parent, false);
    }

    /**
     * 找到子View并缓存到root上，返回该子View
     */
    @SuppressWarnings("unchecked")
    protected View setIdToTag(View root, int id) {
        // The root's tag must be unset or a SparseArray; any other tag makes this cast throw
        // ClassCastException.
        SparseArray<View> views = (SparseArray<View>) root.getTag();
        if (views == null) {
            views = new SparseArray<View>();
            root.setTag(views);
        }
        View child = root.findViewById(id);
        views.put(id, child);
        return child;
    }

    @SuppressWarnings("unchecked")
    protected View getViewFromTag(View root, int id) {
        // Needs an earlier setIdToTag on this same root; otherwise the tag is null and this throws
        // NullPointerException.
        return ((SparseArray<View>) root.getTag()).get(id);
    }
}
