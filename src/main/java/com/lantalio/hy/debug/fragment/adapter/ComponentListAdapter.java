package com.lantalio.hy.debug.fragment.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantalio.hy.debug.fragment.bean.ComponetListInfo;

import java.util.List;

/**
 * One row per native component: package name, version and whether a downloaded package exists.
 */
public class ComponentListAdapter extends BaseAdapter {
    private Context mContext;
    private List<ComponetListInfo> mList;

    public ComponentListAdapter(Context context, List<ComponetListInfo> list) {
        mContext = context;
        mList = list;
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
        ComponetListInfo info = mList.get(position);
        tv.setText(info.getPackageName() + "  版本号：" + info.getVersion() + "  " + (info.isOnLine() ? "线上包" : "本地"));
        return tv;
    }
}
