package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantalio.hy.debug.fragment.DebugActivity;
import com.lantalio.hy.res.HybridManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The URLs served offline by the package of the current web view's project, sorted.
 */
public class DeOffLineUrlAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mList = new ArrayList<String>();

    public DeOffLineUrlAdapter(Context context) {
        mContext = context;
        if (DebugActivity.mCurrentWebView != null && DebugActivity.mCurrentWebView.getProject() != null) {
            mList = HybridManager.getInstance().getUrlsByHyId(DebugActivity.mCurrentWebView.getProject().getHybridId());
            Collections.sort(mList);
        }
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
        tv.setText(mList.get(position));
        return tv;
    }
}
