package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;

import com.lantalio.hy.debug.fragment.bean.ComponetListInfo;

import java.util.List;

/**
 * One row per native component: package name, version and whether a downloaded package exists.
 */
public class ComponentListAdapter extends DeListAdapter<ComponetListInfo> {

    public ComponentListAdapter(Context context, List<ComponetListInfo> list) {
        super(context, list);
    }

    @Override
    protected String getText(ComponetListInfo info) {
        return info.getPackageName() + "  版本号：" + info.getVersion() + "  " + (info.isOnLine() ? "线上包" : "本地");
    }
}
