/*
 * Base list adapter for the debug pages. The list given to the constructor is kept in mList for
 * subclasses. Each row is a padded TextView whose text comes from getText, which subclasses
 * override.
 */
package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantalio.hy.fragment.QSimpleAdapter;

import java.util.List;

/**
 * One TextView row per item of the list, showing getText(item).
 */
public class DeListAdapter<T> extends QSimpleAdapter<T> {
    protected List<T> mList;

    public DeListAdapter(Context context, List<T> list) {
        super(context, list);
        mList = list;
    }

    protected String getText(T item) {
        return String.valueOf(item);
    }

    @Override
    protected View newView(Context context, ViewGroup parent) {
        TextView tv = new TextView(context);
        // setPadding takes pixels, so the gap varies with screen density.
        tv.setPadding(20, 20, 20, 20);
        return tv;
    }

    @Override
    protected void bindView(View view, Context context, T item, int position) {
        ((TextView) view).setText(getText(item));
    }
}
