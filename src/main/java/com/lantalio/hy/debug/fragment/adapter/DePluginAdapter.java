package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;

import java.util.List;

/**
 * One row per plugin name of the current web view's project.
 */
public class DePluginAdapter extends DeListAdapter<String> {

    public DePluginAdapter(Context context, List<String> list) {
        super(context, list);
    }
}
