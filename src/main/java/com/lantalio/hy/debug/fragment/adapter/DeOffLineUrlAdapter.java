/*
 * Loads the URL list once in the constructor; with no current web view or project it shows an
 * empty list.
 */
package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;

import com.lantalio.hy.debug.fragment.DebugActivity;
import com.lantalio.hy.res.HybridManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The URLs served offline by the package of the current web view's project, sorted.
 */
public class DeOffLineUrlAdapter extends DeListAdapter<String> {

    public DeOffLineUrlAdapter(Context context) {
        super(context, offLineUrls());
    }

    private static List<String> offLineUrls() {
        List<String> list = new ArrayList<String>();
        if (DebugActivity.mCurrentWebView != null && DebugActivity.mCurrentWebView.getProject() != null) {
            list = HybridManager.getInstance().getUrlsByHyId(DebugActivity.mCurrentWebView.getProject().getHybridId());
            // Sorts the list HybridManager returned in place, in String order, e.g. "a/b.js"
            // before "b.html".
            Collections.sort(list);
        }
        return list;
    }
}
