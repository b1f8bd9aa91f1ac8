/*
 * Builds its rows once, in the constructor, from the static DebugActivity.mCurrentWebView and the
 * dev package folder, so the list does not change when the current view changes later. The project
 * row carries an id and version and no path; file rows carry only a path.
 */
package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;

import com.lantalio.hy.debug.fragment.DebugActivity;
import com.lantalio.hy.debug.fragment.bean.HyBridNameInfo;
import com.lantalio.hy.debug.qp.DevQpManager;
import com.lantalio.hy.res.HybridManager;
import com.lantalio.hy.res.model.HybridInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The installed hybrid packages: the registered package of the current web view's project (it
 * ships in assets, so it has no file path), then the dev package files DevQpManager downloaded.
 */
public class DeHyNameAdapter extends DeListAdapter<HyBridNameInfo> {

    public DeHyNameAdapter(Context context) {
        super(context, hyBridNames());
    }

    private static List<HyBridNameInfo> hyBridNames() {
        List<HyBridNameInfo> list = new ArrayList<HyBridNameInfo>();
        // With no current view or project, or an id HybridManager does not know, only dev files
        // are listed.
        if (DebugActivity.mCurrentWebView != null && DebugActivity.mCurrentWebView.getProject() != null) {
            HybridInfo info = HybridManager.getInstance().getHybridInfoById(DebugActivity.mCurrentWebView.getProject().getHybridId());
            if (info != null) {
                HyBridNameInfo item = new HyBridNameInfo();
                item.hybridId = info.hybridid;
                item.version = info.version;
                list.add(item);
            }
        }
        File[] files = DevQpManager.getDevQpDir().listFiles();
        // listFiles gives null when the folder is missing or unreadable; every entry is listed,
        // folders included.
        if (files != null) {
            for (File file : files) {
                HyBridNameInfo item = new HyBridNameInfo();
                item.filePath = file.getAbsolutePath();
                list.add(item);
            }
        }
        return list;
    }

    public List<HyBridNameInfo> getHyBridNameInfoList() {
        return mList;
    }

    @Override
    protected String getText(HyBridNameInfo info) {
        // A null path marks the project row, e.g. id "abc" with version 3 shows as "abc  版本号：3".
        return info.filePath == null ? info.hybridId + "  版本号：" + info.version : info.filePath;
    }
}
