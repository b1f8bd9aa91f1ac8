/*
 * Debug tool screen with four swipeable pages under a tab bar kept in step with the pager: a
 * settings panel, offline URLs, the plugin handler names of the current web view's project, and hy
 * resource packages. onCreate may install a crash handler, builds the pages, then wires listeners.
 * A resource package row can be deleted from disk after a confirm dialog. scanQR stores a callback
 * and opens a scan screen, and onActivityResult later passes the matching result to that callback.
 */
package com.lantalio.hy.debug.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lantalio.core.basectx.SchemeDispatcher;
import com.lantalio.hy.base.R;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.debug.fragment.adapter.DeHyNameAdapter;
import com.lantalio.hy.debug.fragment.adapter.DeOffLineUrlAdapter;
import com.lantalio.hy.debug.fragment.adapter.DePagerAdapter;
import com.lantalio.hy.debug.fragment.adapter.DePluginAdapter;
import com.lantalio.hy.debug.fragment.view.TopNavigation;
import com.lantalio.hy.env.HyEnvManager;
import com.lantalio.hy.hywebview.HyWebView;
import com.lantalio.hy.log.MyCrashHandler;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.tools.log.QLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DebugActivity extends DebugBaseActivity {
    /**
     * Read only by getPluginName while the pages are built. It must be set before this screen
     * opens for the plugin page to list anything.
     */
    public static HyWebView mCurrentWebView;
    private static final String TAG = DebugActivity.class.getName();

    private List<View> mListData;
    private View mCheckLinear;
    private ListView mLvOffUrl;
    private ListView mLvPlugin;
    private ListView mLvResource;
    private ViewPager mViewPager;
    private TopNavigation mNavigation;
    private View mRootView;
    private DeHyNameAdapter mHyInfoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash handler is installed only when the env is not release and the debug switch is
        // on. A failure is logged and the screen still opens.
        if (!HyEnvManager.getInstance().getHyEnv().isRelease() && DebugSettingHelper.isDebugOpen()) {
            try {
                MyCrashHandler.getInstance().init(getApplicationContext());
            } catch (Exception e) {
                LogUtil.e(TAG, "发生异常，设置测试崩溃日志，需要读写sd卡的权限", e);
            }
        }
        setTitleText("DebugTool");
        // With attachToRoot true, inflate returns rootLinear itself, so the content becomes the
        // base class's title bar with this layout below it.
        mRootView = getLayoutInflater().inflate(R.layout.pub_hy_fragment_check, rootLinear, true);
        setContentView(mRootView);
        initView(getLayoutInflater());
        setListener();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void initView(LayoutInflater inflater) {
        mViewPager = (ViewPager) mRootView.findViewById(R.id.pub_hy_vp_fragment_check);
        mLvOffUrl = new ListView(this);
        mLvPlugin = new ListView(this);
        mLvResource = new ListView(this);
        mCheckLinear = inflater.inflate(R.layout.pub_hy_debug_setting, null);
        mNavigation = (TopNavigation) mRootView.findViewById(R.id.pub_hy_top_navigation);
        // The title order must match the order of views added to mListData below, because tab
        // index i selects page i. For example, tab 2, the plugins tab, shows mLvPlugin.
        mNavigation.setViewTitle(new String[]{"设置", "离线url", "插件", "hy资源包"});
        mListData = new ArrayList<View>();
        mListData.add(mCheckLinear);
        mListData.add(mLvOffUrl);
        mListData.add(mLvPlugin);
        mListData.add(mLvResource);
        mHyInfoAdapter = new DeHyNameAdapter(this);
        mLvOffUrl.setAdapter(new DeOffLineUrlAdapter(this));
        mLvPlugin.setAdapter(new DePluginAdapter(this, getPluginName()));
        mLvResource.setAdapter(mHyInfoAdapter);
        mViewPager.setAdapter(new DePagerAdapter(mListData));
        // Created only for its side effects on the settings view; no reference is kept.
        new DebugSettingHelper(mCheckLinear, this);
    }

    private void setListener() {
        // This listener and the page listener below keep the tab bar and pager in sync both ways:
        // a tab click moves the pager, and a swipe moves the tab.
        mNavigation.setOnTopItemClickListener(new TopNavigation.TopItemClickListener() {

            @Override
            public void onTopItemClickListener(int position) {
                mViewPager.setCurrentItem(position);
            }
        });

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mNavigation.setCurrentPosition(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mLvResource.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The row position indexes the adapter's list directly, so the rows must follow
                // that list's order.
                final String filePath = mHyInfoAdapter.getHyBridNameInfoList().get(position).filePath;
                new AlertDialog.Builder(DebugActivity.this).setTitle("删除").setMessage("是否删除Hy离线资源包:" + filePath + "?").setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("删除", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The row is removed only when the path is non-null and the file existed.
                        // If the file is already gone, the row stays listed.
                        if (filePath != null) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                file.delete();
                                // Removes the row by the position captured at click time, then
                                // refreshes the list.
                                mHyInfoAdapter.getHyBridNameInfoList().remove(position);
                                mHyInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }).show();
            }
        });
    }

    private List<String> getPluginName() {
        List<String> mList = new ArrayList<String>();
        // Falls back to an empty list when there is no current web view or it has no project, so
        // the plugin page shows no rows.
        if (mCurrentWebView != null && mCurrentWebView.getProject() != null) {
            mList = mCurrentWebView.getProject().getPluginManager().getHanderNameInfo();
        }
        return mList;
    }

    /**
     * 扫码结果回调
     */
    private OnScanResult onScanResult;
    /**
     * Request code that links the scan launched by scanQR to its result in onActivityResult.
     */
    public static final int SCAN_REQUEST_CODE = 101;

    public interface OnScanResult {
        public void onScan(String result);

        public void onCancel();
    }

    public void scanQR(OnScanResult onScanResult) {
        // Replaces any earlier callback, so only the most recent scanQR caller gets the result.
        this.onScanResult = onScanResult;
        SchemeDispatcher.sendSchemeForResult(this, "http://scan.example/qr?module=result", SCAN_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no callback set (no scan asked for, or the screen was recreated) is dropped.
        if (SCAN_REQUEST_CODE == requestCode && onScanResult != null) {
            if (Activity.RESULT_OK == resultCode) {
                // A missing extra gives a null result. An exception while reading, such as when
                // data is null, is logged and reported as an empty string instead.
                try {
                    String result = data.getStringExtra("qrresult");
                    onScanResult.onScan(result);
                } catch (Exception e) {
                    onScanResult.onScan("");
                    QLog.e(e);
                }
            } else {
                // Cancel, or any result other than OK, goes to onCancel.
                onScanResult.onCancel();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
