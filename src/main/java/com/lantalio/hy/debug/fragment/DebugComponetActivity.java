/*
 * Lists native components. The env's atom version string is parsed as a JSON array of
 * ComponetListInfo, passed with the data folder under the app's external files dir to
 * ComponentFileParser.parse, and shown in a list. Tapping a row marked online offers to delete its
 * downloaded package file and then ends the process.
 */
package com.lantalio.hy.debug.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.lantalio.hy.base.R;
import com.lantalio.hy.debug.fragment.adapter.ComponentListAdapter;
import com.lantalio.hy.debug.fragment.bean.ComponetListInfo;
import com.lantalio.hy.debug.fragment.util.ComponentFileParser;
import com.lantalio.hy.env.HyEnvManager;
import com.lantalio.hy.util.LogUtil;

import java.io.File;
import java.util.List;

public class DebugComponetActivity extends DebugBaseActivity {

    private List<ComponetListInfo> mListData;
    private View mRootView;
    private ListView mListView;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRootView = getLayoutInflater().inflate(R.layout.pub_hy_fragment_component, rootLinear, true);
        setContentView(mRootView);
        mContext = this;
        initView();
        initData();
        setListener();
    }

    private void initView() {
        mListView = (ListView) mRootView.findViewById(R.id.pub_hy_lv_activity_component);
    }

    private void initData() {
        setTitleText("Native组件");
        try {
            // A parse failure is logged and leaves mListData null, so no adapter is set and the
            // list stays empty.
            mListData = JSONArray.parseArray(HyEnvManager.getInstance().getHyEnv().getAtomVersion(), ComponetListInfo.class);
        } catch (Exception e) {
            LogUtil.e("wt", "", e);
        }
        if (mListData != null) {
            // The parsed result replaces the list. The adapter and the click handler both index
            // this same list, so a row position maps to the same entry in both.
            mListData = ComponentFileParser.parse(mListData, new File(getExternalFilesDir(null), "data"));
            mListView.setAdapter(new ComponentListAdapter(mContext, mListData));
        }

    }

    private void setListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows not marked online ignore clicks. Rows can only be clicked at all once an
                // adapter was set, so mListData is non-null here.
                if (mListData.get(position).isOnLine()) {
                    new AlertDialog.Builder(mContext).setTitle("删除").setMessage("检测到有下载的线上包，是否删除？包名：" + mListData.get(position).getPackageName() + "版本号：" + mListData.get(position).getVersion()).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("删除", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mListData.get(position).getFilePath() != null) {
                                File file = new File(mListData.get(position).getFilePath());
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            // Runs after confirming whether or not a file was found or deleted,
                            // ending the whole process instead of refreshing the list.
                            System.exit(0);
                        }
                    }).show();
                }
            }
        });
    }
}
