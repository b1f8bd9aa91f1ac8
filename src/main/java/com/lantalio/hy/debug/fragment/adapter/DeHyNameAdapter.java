package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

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
public class DeHyNameAdapter extends BaseAdapter {
    private Context mContext;
    private List<HyBridNameInfo> mList = new ArrayList<HyBridNameInfo>();

    public DeHyNameAdapter(Context context) {
        mContext = context;
        if (DebugActivity.mCurrentWebView != null && DebugActivity.mCurrentWebView.getProject() != null) {
            HybridInfo info = HybridManager.getInstance().getHybridInfoById(DebugActivity.mCurrentWebView.getProject().getHybridId());
            if (info != null) {
                HyBridNameInfo item = new HyBridNameInfo();
                item.hybridId = info.hybridid;
                item.version = info.version;
                mList.add(item);
            }
        }
        File[] files = DevQpManager.getDevQpDir().listFiles();
        if (files != null) {
            for (File file : files) {
                HyBridNameInfo item = new HyBridNameInfo();
                item.hybridId = file.getName();
                item.filePath = file.getAbsolutePath();
                mList.add(item);
            }
        }
    }

    public List<HyBridNameInfo> getHyBridNameInfoList() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(mContext);
            tv.setPadding(20, 20, 20, 20);
        }
        HyBridNameInfo info = mList.get(position);
        tv.setText(info.filePath == null ? info.hybridId + "  版本号：" + info.version : info.filePath);
        return tv;
    }
}
