package com.lantalio.hy.plugin.debug;

import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.debug.DebugSettingHelper;
import com.lantalio.hy.debug.fragment.DebugInfoActivity;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;

/**
 * The page's messages for the debug info screen ("前端消息", type 1) of a non-release build:
 * debug.sendMessage with {"msg":..} records the message, and shows it as a toast when the
 * settings' print_msg switch is on.
 */
public class DebugPlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @PluginAnnotation(name = "debug.sendMessage")
    @Override
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        JSONObject data = jsResponse.getContextParam().data;
        String msg = data == null ? null : data.getString("msg");
        if (TextUtils.isEmpty(msg)) {
            jsResponse.error(10004, "参数错误", null);
            return;
        }
        DebugInfoActivity.addInfo(DebugInfoActivity.TYPE_MESSAGE, msg);
        if (DebugSettingHelper.isPrintMsg()) {
            Toast.makeText(jsResponse.getContextParam().hyView.getContext(), msg, Toast.LENGTH_SHORT).show();
        }
        jsResponse.success(new JSONObject());
    }
}
