/*
 * Backs a debug settings screen: a static initializer loads saved switches, a JS parameter, a
 * resource-server URL and a host-to-IP table from two files in the app's files directory, and
 * static getters expose them to the rest of the app. An instance binds those values to the widgets
 * of a DebugActivity view; most widget listeners update a static flag and the settings map, then
 * call save(), which rebuilds the host table from the editable rows and rewrites both files. The
 * constructor must run initView before initData, because host rows are added to the container that
 * initView looks up. The flags, settings and host table are static, so every instance and caller
 * in the process shares them, and saveData() writes them without any screen.
 */
package com.lantalio.hy.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.base.R;
import com.lantalio.hy.debug.fragment.DebugActivity;
import com.lantalio.hy.debug.fragment.DebugComponetActivity;
import com.lantalio.hy.debug.fragment.DebugInfoActivity;
import com.lantalio.hy.debug.fragment.DebugSchemaActivity;
import com.lantalio.hy.debug.qp.DevQpManager;
import com.lantalio.hy.debug.qp.ResultCallback;
import com.lantalio.hy.res.HyResInitializer;
import com.lantalio.hy.util.FileUtil;
import com.lantalio.hy.util.LogUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Handles clicks for the save, add-host, delete-host, native, message, log, server-select and
 * schema buttons, dispatched by view id in onClick.
 */
public class DebugSettingHelper implements View.OnClickListener {
    /**
     * Read from shared preferences, not from the settings file, and never written in this class;
     * the other flags start from these defaults and move away from them only on an opposite value
     * in the file.
     */
    private static boolean isDebugOpen = true;
    private static boolean isHostOpen = true;
    private static boolean isCacheZip = true;
    private static boolean isHttpsOpen = false;
    private static boolean isClearCache = true;
    private static boolean isToastMsg = false;
    private static boolean isToastLog = true;
    private static boolean isStopQunarDomen = false;
    private static boolean isSetCookieQN241 = false;
    /**
     * Used again whenever the JS parameter field is emptied, and shown as that field's hint.
     */
    private static String mJsParams = "anonymous";
    /**
     * Empty means no saved server; initView then takes the URL HyResInitializer already holds.
     */
    private static String mResServel = "";

    /** 键 */
    public static final String RES_SERVER = "server_url";

    /** 键 */
    public static final String CACHE = "cache";
    /** 键 */
    public static final String HOST = "host";
    public static final String CLEARCACHE = "clearcache";
    public static final String DOMEN = "quanr_domen";// 去网站域名收敛
    public static final String COOKIE_QN241 = "cookie_qn241";
    public static final String HTTPS = "https";
    public static final String PRINTMSG = "print_msg";
    public static final String PRINTLOG = "print_log";
    public static final String JSPARAMS = "jsparams";
    /**
     * Mirrored to the settings file by save(); declared above the static block so it already
     * exists when that block fills it.
     */
    public static Map<String, String> settings = new HashMap<String, String>();

    /**
     * Read by getHostIP and containsHost; save() swaps in a fresh map instead of editing this one.
     */
    public static Map<String, String> hostMap = new HashMap<String, String>();

    private ViewGroup hostContainer;
    private Button bSave = null;
    private Button nativeBtn = null;
    private DebugActivity activity;
    /**
     * One holder per host row on screen, in the order added; save() builds the host table from
     * these, not from hostMap.
     */
    private List<ViewHub> hostViews = new ArrayList<DebugSettingHelper.ViewHub>();
    /**
     * Next row id; it only grows, so ids stay unique after deletions and each delete button's tag
     * matches exactly one row.
     */
    private int index = 0;
    private View mRootView;
    private ToggleButton mToggHttps;
    private ToggleButton mToggCache;
    private ToggleButton mToggLog;
    private ToggleButton mToggMes;
    private Button mBtRunJs;
    private EditText mEditJsParams;
    private EditText mEtAddress;
    private Button mBtAddressSe;
    private Button mSetLog;
    private Button mSetMes;
    private Button mSchema;
    private ToggleButton mToggDomen;
    private ToggleButton mToggCookieQN241;

    static {
        try {
            // If the context is not available yet, the exception is
            // swallowed and isDebugOpen keeps its default of true.
            SharedPreferences preferences =
                    ProjectManager.getInstance().getContext()
                            .getSharedPreferences("hy_debug", Context.MODE_PRIVATE);
            isDebugOpen = preferences.getBoolean("hy_debug_open", true);
        } catch (Exception e) {

        }
        try {
            // The settings file is read only here, once per class load; after that the listeners
            // keep flags and settings in step in memory.
            File file = getFile("settings");
            // settings文件读取
            if (file.exists()) {
                List<String> result = FileUtil.getInstance().readLines(file);
                settings.clear();
                for (String r : result) {
                    // Lines without '=' are ignored.
                    if (r.contains("=")) {
                        // The text after the first '=' becomes the value, so a server URL with a
                        // query keeps it. "cache=false" gives ["cache", "false"]. "jsparams=" gives
                        // ["jsparams", ""], so that key is stored with "".
                        String[] parts = r.split("=", 2);
                        if (parts.length == 1) {
                            settings.put(parts[0], "");
                        } else {
                            settings.put(parts[0], parts[1]);
                        }
                    }
                }
                // Each flag leaves its default only on the exact opposite string: for CACHE,
                // "false" turns it off, while "true", a missing key or any other text leaves it
                // on.
                if ("false".equals(settings.get(CACHE))) {
                    isCacheZip = false;
                }
                if ("false".equals(settings.get(HOST))) {
                    isHostOpen = false;
                }
                if ("false".equals(settings.get(CLEARCACHE))) {
                    isClearCache = false;
                }
                if ("true".equals(settings.get(HTTPS))) {
                    isHttpsOpen = true;
                }
                if ("true".equals(settings.get(PRINTMSG))) {
                    isToastMsg = true;
                }
                if ("false".equals(settings.get(PRINTLOG))) {
                    isToastLog = false;
                }
                if ("true".equals(settings.get(DOMEN))) {
                    isStopQunarDomen = true;
                }
                if ("true".equals(settings.get(COOKIE_QN241))) {
                    isSetCookieQN241 = true;
                }
                // An empty stored value keeps the "anonymous" default.
                if (!TextUtils.isEmpty(settings.get(JSPARAMS))) {
                    mJsParams = settings.get(JSPARAMS);
                }
                if (!TextUtils.isEmpty(settings.get(RES_SERVER))) {
                    mResServel = settings.get(RES_SERVER);
                }

            }
        } catch (Throwable e) {
            // A failure part way through leaves the defaults for every flag not yet set.
            LogUtil.e("hydebug.dev", "", e);
        }
        // host文件读取
        try {
        // save() writes this file as one line of single-space-separated tokens, name then IP, e.g.
        // "hostA ipA hostB ipB", which this split reads back in pairs.
        File file = getFile("host");
            if (file.exists()) {
                String[] hosts=FileUtil.getInstance().readFile(file).split("\\s");
                int length = hosts.length;
                hostMap.clear();
                // With an odd token count the last name has no IP: reading hosts[i+1] throws, the
                // error is logged and the loop stops, so five tokens give two entries.
                for (int i = 0; i < length; i += 2) {
                    try {
                        HostBean bean = new HostBean();
                        bean.host=hosts[i];
                        bean.ip=hosts[i+1];
                        hostMap.put(bean.host,bean.ip);
                    } catch (Exception e) {
                        LogUtil.e("hydebug.dev", "", e);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            LogUtil.e("hydebug.dev", "", e);
        }
    }

    /**
     * Order matters: initView looks up hostContainer, which getHostView in initData adds rows to.
     */
    public DebugSettingHelper(View mCheckLinear, DebugActivity activity) {
        this.mRootView = mCheckLinear;
        this.activity = activity;
        initView(mRootView);
        initData();
    }

    /**
     * With no saved hosts one blank row is shown so a host can be typed; otherwise one filled row
     * per entry, in the map's iteration order.
     */
    private void initData() {
        if (hostMap.isEmpty()) {
            getHostView();
        } else {
            ViewHub viewHub;
            Set<Entry<String, String>> set = hostMap.entrySet();
            Iterator<Entry<String, String>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Entry<String, String> entry = iterator.next();
                viewHub = getHostView();
                viewHub.name.setText(entry.getKey());
                viewHub.value.setText(entry.getValue());
            }
        }
    }

    /**
     * Finds every widget, sets its state from the static flags and only afterwards attaches
     * listeners, so the initial setChecked and setText calls fire no listener and trigger no
     * save().
     */
    private void initView(View view) {
        mToggHttps = (ToggleButton) view.findViewById(R.id.pub_hy_tb_https);
        mToggCache = (ToggleButton) view.findViewById(R.id.pub_hy_tb_net_cache);
        mToggMes = (ToggleButton) view.findViewById(R.id.pub_hy_tb_mess_hide);
        mToggLog = (ToggleButton) view.findViewById(R.id.pub_hy_tb_log_hide);
        mSetLog = (Button) view.findViewById(R.id.pub_hy_setting_log);
        mSetMes = (Button) view.findViewById(R.id.pub_hy_setting_message);
        mEditJsParams= (EditText) view.findViewById(R.id.pub_hy_ed_js_params);
        mBtRunJs= (Button) view.findViewById(R.id.pub_hy_bt_run_js);
        mBtAddressSe= (Button) view.findViewById(R.id.pub_hy_de_bt_select);
        mEtAddress= (EditText) view.findViewById(R.id.pub_hy_de_et_address);
        mSchema = (Button) view.findViewById(R.id.pub_hy_schema);
        mToggDomen = (ToggleButton) view.findViewById(R.id.pub_hy_tb_domen);
        mToggCookieQN241 = (ToggleButton) view.findViewById(R.id.pub_hy_tb_cookie_qn241);
        mSchema.setOnClickListener(this);
        // Only the hint is set; the field starts empty, so the saved value stays until the user
        // types.
        mEditJsParams.setHint(mJsParams);
        mBtRunJs.setOnClickListener(this);
        mSetLog.setOnClickListener(this);
        mSetMes.setOnClickListener(this);
        mToggHttps.setChecked(isHttpsOpen);
        // This toggle shows isClearCache, not isCacheZip; the zip choice lives on the
        // pub_hy_resource radio group.
        mToggCache.setChecked(isClearCache);
        mToggLog.setChecked(isToastLog);
        mToggMes.setChecked(isToastMsg);
        mToggDomen.setChecked(isStopQunarDomen);
        mToggCookieQN241.setChecked(isSetCookieQN241);
        mBtAddressSe.setOnClickListener(this);
        // With no saved URL the one HyResInitializer holds is shown; either way the value is
        // pushed back to HyResInitializer so screen and loader agree.
        if (TextUtils.isEmpty(mResServel)) {
            mResServel = HyResInitializer.getServerUrl();
        }
        mEtAddress.setText(mResServel);
        HyResInitializer.getInstance((Application) view.getContext().getApplicationContext()).setServerUrl(mResServel);
        nativeBtn = (Button) view.findViewById(R.id.pub_hy_native);
        nativeBtn.setOnClickListener(this);
        bSave = (Button) view.findViewById(R.id.pub_hy_save);
        bSave.setOnClickListener(this);
        hostContainer = (LinearLayout) view.findViewById(R.id.pub_hy_root);
        Button bAddHost = (Button) view.findViewById(R.id.pub_hy_add_host);
        bAddHost.setOnClickListener(this);
        RadioGroup rgSwitch = (RadioGroup) view.findViewById(R.id.pub_hy_host_on_off);
        if (isHostOpen) {
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.pub_hy_host_open);
            radioButton.setChecked(true);
            RadioButton radioButton1 = (RadioButton) view.findViewById(R.id.pub_hy_host_close);
            radioButton1.setChecked(false);
        } else {
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.pub_hy_host_open);
            radioButton.setChecked(false);
            RadioButton radioButton1 = (RadioButton) view.findViewById(R.id.pub_hy_host_close);
            radioButton1.setChecked(true);
        }

        // Stores the choice as "true" or "false" under HOST, the form the static block parses;
        // save() then persists it together with the current host rows.
        rgSwitch.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.pub_hy_host_open) {
                    isHostOpen = true;
                    settings.put(HOST, "true");
                    save();
                } else if (checkedId == R.id.pub_hy_host_close) {
                    isHostOpen = false;
                    settings.put(HOST, "false");
                    save();
                }
            }
        });

        RadioGroup rgResource = (RadioGroup) view.findViewById(R.id.pub_hy_resource);
        if (isCacheZip) {
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.pub_hy_zip);
            radioButton.setChecked(true);
            RadioButton radioButton1 = (RadioButton) view.findViewById(R.id.pub_hy_online);
            radioButton1.setChecked(false);
        } else {
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.pub_hy_zip);
            radioButton.setChecked(false);
            RadioButton radioButton1 = (RadioButton) view.findViewById(R.id.pub_hy_online);
            radioButton1.setChecked(true);
        }

        // Same pattern as the host switch, under CACHE: the zip button stores "true", online
        // stores "false".
        rgResource.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.pub_hy_zip) {
                    isCacheZip = true;
                    settings.put(CACHE, "true");
                    save();
                } else if (checkedId == R.id.pub_hy_online) {
                    isCacheZip = false;
                    settings.put(CACHE, "false");
                    save();
                }
            }
        });

        mToggHttps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isHttpsOpen = isChecked;
                if (isChecked) {
                    settings.put(HTTPS, "true");
                } else {
                    settings.put(HTTPS, "false");
                }
                save();
            }
        });
        mToggCache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning clear-cache on needs confirmation: confirm stores "true" and ends the
                // process with System.exit(0) so it applies on the next start; cancel unchecks the
                // toggle, which re-enters this listener with false and saves "false".
                if (isChecked) {
                    new AlertDialog.Builder(activity)
                            .setMessage("清除缓存发挥作用需要重新启动，是否重启？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isClearCache = true;
                                    settings.put(CLEARCACHE, "true");
                                    save();
                                    dialog.dismiss();
                                    System.exit(0);
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    mToggCache.setChecked(false);
                                }
                            }).create().show();
                } else {
                    isClearCache = false;
                    settings.put(CLEARCACHE, "false");
                    save();
                }
            }

        });
        mToggLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isToastLog = isChecked;
                if (isChecked) {
                    settings.put(PRINTLOG, "true");
                        } else {
                    settings.put(PRINTLOG, "false");
                        }
                save();
            }
        });
        mToggMes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isToastMsg = isChecked;
                if (isChecked) {
                    settings.put(PRINTMSG, "true");
                } else {
                    settings.put(PRINTMSG, "false");
                }
                save();
            }
        });
        mToggDomen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isStopQunarDomen = isChecked;
                if (isChecked) {
                    settings.put(DOMEN, "true");
                } else {
                    settings.put(DOMEN, "false");
                }
                save();
            }
        });

        mToggCookieQN241.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isSetCookieQN241 = isChecked;
                if (isChecked) {
                    settings.put(COOKIE_QN241, "true");
                } else {
                    settings.put(COOKIE_QN241, "false");
                }
                save();
            }

        });

        mEditJsParams.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // An emptied field resets the value to "anonymous", so this path never stores an
                // empty value.
                if(!TextUtils.isEmpty(s.toString())){
                    mJsParams=s.toString();
                    settings.put(JSPARAMS,mJsParams);
                    save();
                } else{
                    mJsParams="anonymous";
                    settings.put(JSPARAMS,mJsParams);
                    save();
                }
            }
        });
        mEtAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field is ignored, so the last non-empty URL stays saved and in use;
                // any other edit saves and applies the text as it stands after that keystroke.
                if(!TextUtils.isEmpty(s.toString())){
                    mResServel = s.toString();
                    settings.put(RES_SERVER, mResServel);
                    save();
                    HyResInitializer.getInstance(activity.getApplication()).setServerUrl(mResServel);
                }
            }
        });
        // Replaces the listener set to this earlier, so these clicks never reach onClick(View).
        mBtRunJs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(DebugActivity.mCurrentWebView!=null){
                    // The injected script first removes any element with the same id, so repeated
                    // taps leave one debug script; getJsParams() is appended after '#' in its src.
                    DebugActivity.mCurrentWebView.loadUrl("javascript:(function(){var st=document.createElement('script');var id='weinredebuger';var el=document.getElementById(id);el&&el.parentNode&&el.parentNode.removeChild(el);document.body.appendChild(st);st.id=id;st.src='http://203.0.113.71:8085/target/target-script-min.js#"+ getJsParams() +"';})()");
                    Toast.makeText(activity,"js运行完毕",Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(activity,"启动应用为null",Toast.LENGTH_SHORT).show();
                }
            }
        });

        view.findViewById(R.id.pub_hy_reload_web).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the page held in DebugActivity.mCurrentWebView, then closes this screen.
                if (DebugActivity.mCurrentWebView != null) {
                    DebugActivity.mCurrentWebView.reload();
                    activity.finish();
                    Toast.makeText(activity, "刷新成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "刷新失败！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 扫描二维码-替换beta包
        view.findViewById(R.id.pub_hy_scan_qp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or null scan result is ignored.
                activity.scanQR(new DebugActivity.OnScanResult() {
                    @Override
                    public void onScan(String result) {
                        if (!TextUtils.isEmpty(result)) {
                            downloadQP(result);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

        // 清除测试包
        view.findViewById(R.id.pub_hy_clear_qp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing applies only after the process ends, hence the restart prompt.
                DevQpManager.clearDevQP();
                restartAppDialog("清空成功，发挥作用需要重新启动，是否立即重启？");
            }
        });

        // 进入研发诊断页面
        view.findViewById(R.id.pub_hy_to_dev_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dev page class is looked up by name and called by reflection; any failure,
                // such as the class not being present, is swallowed and the tap does nothing.
                try {
                    Class<?> clazz = Class.forName("com.lantalio.atom.yis.dev.DevPageManager");
                    Object object = clazz.newInstance();
                    Method method = clazz.getDeclaredMethod("showDevPage", Activity.class);
                    method.invoke(object, activity);
                } catch (Exception e) {

                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Saves, asks HyResInitializer for an update against the current server URL, then closes
        // the screen.
        if (v.getId() == R.id.pub_hy_save) {
            save();
            HyResInitializer.getInstance(activity.getApplication()).sendUpdateRequest();
            activity.finish();
        } else if (v.getId() == R.id.pub_hy_add_host) {
            getHostView();
        } else if (v.getId() == R.id.pub_hy_host_del) {
            // The tag is the row id that getHostView gave this button.
            int index = (Integer) v.getTag();
            for (ViewHub hub : hostViews) {
                if (hub.index == index) {
                    hostContainer.removeView(hub.parent);
                    // Returning right after the removal stops the for-each from going on over the
                    // changed list, which would throw ConcurrentModificationException. Deleting a
                    // row changes only the screen; hostMap and the file follow at the next save().
                    hostViews.remove(hub);
                    return;
                }
            }
        } else if (v.getId() == R.id.pub_hy_native) {
            activity.startActivity(new Intent(activity, DebugComponetActivity.class));
        } else if (v.getId() == R.id.pub_hy_setting_message) {
            Bundle bundle = new Bundle();
            // The title is stored statically on DebugInfoActivity before it starts, and the same
            // type is passed as the "type" extra.
            bundle.putInt("type", DebugInfoActivity.TYPE_MESSAGE);
            DebugInfoActivity.setTitle(DebugInfoActivity.TYPE_MESSAGE, "前端消息");
            Intent it = new Intent(activity, DebugInfoActivity.class);
            it.putExtras(bundle);
            activity.startActivity(it);
        } else if (v.getId() == R.id.pub_hy_setting_log) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", DebugInfoActivity.TYPE_LOG);
            DebugInfoActivity.setTitle(DebugInfoActivity.TYPE_LOG, "日志信息");
            Intent it = new Intent(activity, DebugInfoActivity.class);
            it.putExtras(bundle);
            activity.startActivity(it);
        } else if (v.getId() == R.id.pub_hy_de_bt_select) {
            // RES_NAME and RES_ADDRESS share positions, so the tapped index which picks the
            // matching URL.
            new AlertDialog.Builder(activity).setTitle("选择资源包服务器地址").setItems(RES_NAME, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mResServel=RES_ADDRESS[which];
                            // setText fires the address watcher, which already saves and applies
                            // the URL; the calls below repeat that, then force an update request
                            // and show the URL HyResInitializer now reports.
                            mEtAddress.setText(mResServel);
                            HyResInitializer.getInstance(activity.getApplication()).setServerUrl(mResServel);
                            settings.put(RES_SERVER, mResServel);
                            save();
                            HyResInitializer.getInstance(activity.getApplication()).sendUpdateRequest(); // 强制更新，使用最新的地址
                            Toast.makeText(activity,"资源包服务器地址："+HyResInitializer.getServerUrl(),Toast.LENGTH_LONG).show();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        } else if (v.getId() == R.id.pub_hy_schema) {
            Bundle bundle = new Bundle();
            bundle.putString(DebugSchemaActivity.URL, "http://schema.example/mobile/schema/");
            bundle.putString(DebugSchemaActivity.TITLE, "Schema跳转");
            Intent schemaIt = new Intent(activity, DebugSchemaActivity.class);
            schemaIt.putExtras(bundle);
            activity.startActivity(schemaIt);
        }
    }

    /**
     * DevQpManager reports through the callback: success leads to the restart prompt, failure to a
     * toast with the error text.
     */
    private void downloadQP(String qpUrl) {
        Toast.makeText(activity, "后台下载QP包：" + qpUrl, Toast.LENGTH_SHORT).show();

        DevQpManager.replaceBetaQp(qpUrl, new ResultCallback() {
            @Override
            public void onSucc() {
                // 重启应用
                restartAppDialog("替换成功，发挥作用需要重新启动，是否立即重启？");
            }

            @Override
            public void onError(String errorMsg) {
                Toast.makeText(activity, "替换失败" + errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void restartAppDialog(String message) {
        // A dialog needs a live activity; when it is gone or finishing, nothing is shown and the
        // change waits for the process to end some other way.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ends the process; nothing here relaunches the app.
                        System.exit(0);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
    }

    /**
     * Inflates one host row without attaching it, records it in hostViews, tags the row and its
     * delete button with the next id, then adds it to hostContainer; the holder is returned so
     * callers can fill the fields.
     */
    private ViewHub getHostView() {
        ViewGroup result =
                (ViewGroup) LayoutInflater.from(activity).inflate(
                        R.layout.pub_hy_to_host_item, hostContainer, false);
        ViewHub viewHub = new ViewHub();
        viewHub.name = (EditText) result.findViewById(R.id.pub_hy_host_name);
        viewHub.value = (EditText) result.findViewById(R.id.pub_hy_host_value);
        Button btn = (Button) result.findViewById(R.id.pub_hy_host_del);
        btn.setOnClickListener(this);
        viewHub.parent = result;
        hostViews.add(viewHub);

        result.setTag(index);
        btn.setTag(index);
        viewHub.index = index;
        index += 1;

        hostContainer.addView(result);
        return viewHub;
    }

    /**
     * Any name other than "host" maps to the settings file.
     */
    private static File getFile(String name) {
        File file;
        if ("host".equals(name)) {
            file = new File(ProjectManager.getInstance().getContext().getFilesDir(), "hy_host.txt");
        } else {
            file =
                    new File(ProjectManager.getInstance().getContext().getFilesDir(),
                            "hy_settings.txt");
        }
        return file;
    }

    /**
     * Rebuilds the host table from the rows on screen, then rewrites both files from scratch,
     * since FileWriter truncates; most settings listeners call it after each change.
     */
    private void save() {
        Map<String, String> hosts = new HashMap<String, String>();
        for (ViewHub viewHub : hostViews) {
            String name = viewHub.name.getText().toString().trim();
            String ip = viewHub.value.getText().toString().trim();
            // Rows missing a name or IP after trimming are dropped; for duplicate names the later
            // row in hostViews wins.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(ip)) {
                hosts.put(name, ip);
            }
        }
        // Replaces the shared map, so getHostIP and containsHost now see only the rows on screen.
        hostMap = hosts;
        String key;
        String value;
        File file;
        boolean isFirst=true;
        try {
            file = getFile("host");
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            Set<Entry<String, String>> set = hostMap.entrySet();
            Iterator<Entry<String, String>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Entry<String, String> entry = iterator.next();
				key = entry.getKey().trim();
				value = entry.getValue().trim();
                // Entries whose name or IP still holds a space are skipped, since the reader
                // splits on whitespace; a single leading space separates each later entry, giving
                // e.g. "hostA ipA hostB ipB".
                if (!key.contains(" ") && !value.contains(" ")) {
                    if(isFirst){
                        bw.write(key + " " + value);
                        isFirst=false;
                    }else{
					bw.write(" " + key + " " + value);
				}
                }

            }
            bw.flush();
            bw.close();
        } catch (Exception e) {
            LogUtil.e("hydebug", "host 存储", e);
        }

        isFirst=true;
        try {
            // One key=value per line with no trailing newline, in HashMap order; an entry with a
            // space in key or value is left out, so such a server URL lives only in memory until
            // the process ends.
            file = getFile("settings");
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            Set<Entry<String, String>> set = settings.entrySet();
            Iterator<Entry<String, String>> iterator = set.iterator();
            while (iterator.hasNext()) {


                Entry<String, String> entry = iterator.next();
                key = entry.getKey().trim();
                value = entry.getValue().trim();
                if (!key.contains(" ") && !value.contains(" ")) {
                    if(isFirst){
                        bw.write(key + "=" + value);
                        isFirst=false;
                    }else{
                        bw.newLine();
                        bw.write(key + "=" + value);
                    }
                    
                }

            }
            bw.flush();
            bw.close();
        } catch (Exception e) {
            LogUtil.e("hydebug", "setting 存储", e);
        }
    }
    /**
     * Writes the current hostMap and settings the same way save() does but reads no host rows, so
     * it works with no screen open. setCacheZip and setClearCache leave settings untouched, so
     * this writes whatever settings already holds for CACHE and CLEARCACHE.
     */
    public static void saveData(){
        String key;
        String value;
        File file;
        boolean isFirst=true;
        try {
            file = getFile("host");
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            Set<Entry<String, String>> set = hostMap.entrySet();
            Iterator<Entry<String, String>> iterator = set.iterator();
            while (iterator.hasNext()) {
                Entry<String, String> entry = iterator.next();
				key = entry.getKey().trim();
				value = entry.getValue().trim();
                if (!key.contains(" ") && !value.contains(" ")) {
                    if(isFirst){
                        bw.write(key + " " + value);
                        isFirst=false;
                    }else{
					bw.write(" " + key + " " + value);
				}
                }

            }
            bw.flush();
            bw.close();
        } catch (Exception e) {
            LogUtil.e("hydebug", "host 存储", e);
        }

        isFirst=true;
        try {
            file = getFile("settings");
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            Set<Entry<String, String>> set = settings.entrySet();
            Iterator<Entry<String, String>> iterator = set.iterator();
            while (iterator.hasNext()) {


                Entry<String, String> entry = iterator.next();
                key = entry.getKey().trim();
                value = entry.getValue().trim();
                if (!key.contains(" ") && !value.contains(" ")) {
                    if(isFirst){
                        bw.write(key + "=" + value);
                        isFirst=false;
                    }else{
                        bw.newLine();
                        bw.write(key + "=" + value);
                    }

                }

            }
            bw.flush();
            bw.close();
        } catch (Exception e) {
            LogUtil.e("hydebug", "setting 存储", e);
        }
    }
    public static String getJsParams(){
        return mJsParams;
    }
    public static boolean isPrintMsg() {
        return isToastMsg;
    }
    public static boolean isPrintLog() {
        return isToastLog;
    }
    public static boolean isDebugOpen() {
        return isDebugOpen;
    }

    public static boolean isCacheZip() {
        return isCacheZip;
    }

    public static boolean isHttpsOpen() {
        return isHttpsOpen;
    }

    public static boolean isClearCache() {
        return isClearCache;
    }

    public static boolean isHostOpen() {
        return isHostOpen;
    }
    /**
     * Returns the inverse of the stored DOMEN choice: a saved "true" makes this false.
     */
    public static boolean isQunarDomen() {
        return !isStopQunarDomen;
    }

    public static boolean isSetCookieQn241(){
        return isSetCookieQN241;
    }

    /**
     * Changes only the in-memory flag for this process; neither this setter nor setClearCache
     * updates settings or the file.
     */
    public static void setCacheZip(boolean isCacheZip) {
        DebugSettingHelper.isCacheZip = isCacheZip;
    }

    public static void setClearCache(boolean isClearCache) {
        DebugSettingHelper.isClearCache = isClearCache;
    }

    /**
     * 取得设定hosts的地址，若不存，则返回null
     */
    public static String getHostIP(String key) {
        return hostMap.get(key);
    }

    /**
     * 判断host是否包含此key，没有则返回false
     */
    public static boolean containsHost(String key) {
        return hostMap.containsKey(key);
    }

    /**
     * Holds the two fields and root view of one host row; index is the id that matches the row's
     * delete-button tag.
     */
    private static class ViewHub {
        public EditText name = null;
        public EditText value = null;
        public View parent = null;
        public int index;
    }
    
    
    public static final int NORMAL = 1;
	public static final int ON_LINE = 2;
	// 压缩包的状态
	public static final int CHECKED_ZIP = 3;
	/**
	 * Must stay above RES_NAME, which reads it during class initialization; static fields
	 * initialize in textual order, so moving RES_NAME above would find this array still null.
	 */
	public static final String[] RES_ADDRESS={
			"http://upgrade.example/hybridUpgrade",
			"http://upgrade-beta.example:9664/hybridUpgrade"
	};

	/**
	 * Each label ends with '@' and the address at the same position, so the dialog list and
	 * RES_ADDRESS stay aligned.
	 */
	public static final String[] RES_NAME={
			"大客户端release地址@"+RES_ADDRESS[0],
			"大客户端beta地址@"+RES_ADDRESS[1]
	};
}
