/*
 * A base activity for web pages that hands nearly all its work to an IHyWebBaseProcessor chosen by
 * a key. On first launch the key is built from the "params" URL in the intent. After the system
 * recreates the activity, the key is read back from "_processorKey", which onSaveInstanceState
 * wrote, so the same kind of processor is used. Most lifecycle callbacks call super first and then
 * forward to the processor. onSaveInstanceState and onRequestPermissionsResult forward before
 * calling super, and onBackPressed does not call super at all.
 */
package com.lantalio.hy.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.env.HyEnvManager;
import com.lantalio.hy.platform.HyBaseActivity;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.tools.ImmersiveStatusBarUtils;

import java.util.Set;

public class HyWebBaseActivity extends HyBaseActivity {

    /**
     * Read once when the class is initialized, so a later change to the project scheme is not
     * reflected here.
     */
    public static final String HY_SCHEME = ProjectManager.getInstance()
            .getScheme() + "://hy?url=";

    /**
     * HyActivityManager sets this key to OPEN_TYPE_DEFAULT for new launches and OPEN_TYPE_BACK
     * when returning to an existing activity, unless the caller already set it.
     */
    public static final String OPEN_TYPE = "open_type";
    public static final int OPEN_TYPE_DEFAULT = 0;
    public static final int OPEN_TYPE_BACK = 1;
    public static final int OPEN_TYPE_PUSH = 2;

    public static final String BUNDLE_HY_DATA_KEY = "hydata";
    /**
     * The request code HyActivityManager.startActivity passes to startActivityForResult.
     */
    public static final int REQUEST_CODE = 520;
    public static final int DEFAULT_REQUEST_CODE = 121;

    /**
     * Kept so that onSaveInstanceState can store it for recreation.
     */
    private String processorKey;

    private IHyWebBaseProcessor hyWebBaseProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        processorKey = getProcessorKey(savedInstanceState);
        // The processor must be looked up before its onCreate runs, and every later callback uses
        // this same instance.
        hyWebBaseProcessor = HyWebBaseProcessorController.getInstance()
                .getHyWebBaseProcessor(processorKey);
        hyWebBaseProcessor.onCreate(savedInstanceState, this);

        // 适应键盘操作
        ImmersiveStatusBarUtils.adaptShowKeyboard(this);
    }

    /**
     * 从恢复的状态或启动参数中取得processor的key
     */
    private String getProcessorKey(Bundle savedInstanceState) {
        // Three cases: a restored state gives the saved "_processorKey"; a fresh launch with
        // extras gives a key built from the parsed "params" URL; a launch without extras gives
        // null. A parse failure is logged and null is returned.
        Bundle bundle = null;
        String key = null;
        if (savedInstanceState == null) {
            bundle = getIntent().getExtras();
        } else { // system recover
            bundle = savedInstanceState;
        }

        if (savedInstanceState != null) {
            key = bundle.getString("_processorKey");
        } else {
            // In this branch bundle already holds the intent extras, so the URL below comes from
            // the launch intent.
            Bundle currentIntentBundle = getIntent().getExtras();
            if (currentIntentBundle != null) {
                try {
                    String url = bundle.getString("params");
                    Uri uri = Uri.parse(url);
                    key = HyWebBaseProcessorController.buildProcessorKey(uri);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
        return key;
    }

    @Override
    public void onSaveInstanceState(Bundle outStateBundle) {
        hyWebBaseProcessor.onSaveInstanceState(outStateBundle);
        // Written after the processor stores its own state, into the same bundle that
        // getProcessorKey reads on recreation.
        outStateBundle.putString("_processorKey", processorKey);
        super.onSaveInstanceState(outStateBundle);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        hyWebBaseProcessor.onNewIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hyWebBaseProcessor.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        hyWebBaseProcessor.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        hyWebBaseProcessor.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hyWebBaseProcessor.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        hyWebBaseProcessor.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        hyWebBaseProcessor.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        hyWebBaseProcessor.onActivityResult(requestCode, resultCode, data);
    }

    private JSONObject getJsonFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        return fromBundle(bundle);
    }

    /**
     * Nested Bundles turn into nested JSON objects, and every other value is put in as it is. A
     * null bundle throws inside the try, which is logged, and an empty object is returned.
     */
    public static JSONObject fromBundle(Bundle bundle) {
        JSONObject json = new JSONObject();
        try {
            Set<String> keys = bundle.keySet();
            Object obj;
            for (String key : keys) {
                obj = bundle.get(key);
                if (obj instanceof android.os.Bundle) {
                    json.put(key, fromBundle((Bundle) obj));
                } else {
                    json.put(key, obj);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return json;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        hyWebBaseProcessor.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void hideSoftInput() {
        hyWebBaseProcessor.hideSoftInput();
    }

    public void goBack(JSONObject params, boolean gobackFlag) {
        hyWebBaseProcessor.goBack(params, gobackFlag);
    }

    public void openFromApi(final String params) {
        hyWebBaseProcessor.openFromApi(params);
    }

    @Override
    public void onBackPressed() {
        hyWebBaseProcessor.onBackPressed();
    }

    public void onBackPressed(boolean gobackFlag) {
        hyWebBaseProcessor.onBackPressed(gobackFlag);
    }

    public HyActivityManager.ActivityItem getActivityItem() {
        return hyWebBaseProcessor.getActivityItem();
    }

    public void backTo(String webViewName, String hydata) {
        hyWebBaseProcessor.backTo(webViewName, hydata);
    }

    public void routerHandler(Object jsonObject) {
        hyWebBaseProcessor.routerHandler(jsonObject);
    }

    IHyWebBaseProcessor __test_GetHyWebBaseProcessor() {
        // Returns null in a release environment, so only non-release environments can reach the
        // processor.
        if (HyEnvManager.getInstance().getHyEnv().isRelease()) {
            return null;
        }
        return hyWebBaseProcessor;
    }

}
