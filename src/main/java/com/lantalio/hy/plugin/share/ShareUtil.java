/*
 * Single shared entry point for sharing. When the host app has set an IShare through
 * ShareControler, both the share and the channel list go to it. Otherwise share opens the system
 * chooser with plain text built from the first share entry, and the channel list is a fixed set of
 * six. hasInstallApp checks for a package and, if it is missing, replies to the page itself with
 * error -1.
 */
package com.lantalio.hy.plugin.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.util.LogUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 分享工具：支持的渠道、App是否安装，分享交给宿主设置的IShare，没有时用系统分享面板
 */
public class ShareUtil {
    /**
     * The list is unmodifiable, so callers cannot change it through getShareTypeList.
     */
    private static final List<String> SHARE_TYPES = Collections.unmodifiableList(Arrays.asList(
            "WechatFriends", "WechatTimeline", "SinaWeibo", "tencentWeibo", "QQ", "QQZone"));

    private static ShareUtil instance;

    /**
     * synchronized ensures concurrent first calls create only one instance.
     */
    public static synchronized ShareUtil getInstance() {
        if (instance == null) {
            instance = new ShareUtil();
        }
        return instance;
    }

    /**
     * 宿主IShare声明的渠道；没有IShare时为系统分享面板可用的默认渠道
     */
    public Collection<String> getShareTypeList() {
        IShare share = ShareControler.getInstance().getShare();
        // The host's handler is read on each call, so a handler set later takes effect
        // immediately.
        return share != null ? share.getShareTypeList() : SHARE_TYPES;
    }

    public static boolean hasInstallWeixin(JSResponse jsResponse, Context context) {
        return hasInstallApp(jsResponse, context, "com.tencent.mm", "微信");
    }

    /**
     * 未安装时直接回复JS错误 -1
     */
    public static boolean hasInstallApp(JSResponse jsResponse, Context context, String packageName, String appName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent. The error
            // reply is already sent, so a caller that gets false does not need to reply again.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            jsResponse.error(-1, "您还没有安装" + appName, null);
            return false;
        }
    }

    /**
     * @param json 分享数据(JSON文本)：shareToPlatform为单条{shareType,title,text,linkUrl,imageUrl}，share为{shareInfos:[...],options}
     */
    public void share(Context context, String handlerName, Bitmap bitmap, String json, IShareCallback callback) {
        IShare share = ShareControler.getInstance().getShare();
        if (share != null) {
            share.share(context, handlerName, bitmap, json, callback);
            return;
        }
        // 宿主没有设置分享实现：系统分享面板，只分享文字和链接
        JSONObject info = JSONObject.parseObject(json);
        // A share request carries a list, and only its first entry is used here. An empty list
        // leaves every field below null.
        JSONArray shareInfos = info.getJSONArray("shareInfos");
        if (shareInfos != null) {
            info = shareInfos.isEmpty() ? new JSONObject() : shareInfos.getJSONObject(0);
        }
        String text = info.getString("text");
        String linkUrl = info.getString("linkUrl");
        if (!TextUtils.isEmpty(linkUrl)) {
            // Example: text "Hi" with linkUrl "u" becomes "Hi u"; with no text, the result is just
            // "u".
            text = TextUtils.isEmpty(text) ? linkUrl : text + " " + linkUrl;
        }
        JSONObject result = new JSONObject();
        // The reply echoes the entry's shareType, for example {"shareType":"QQ"}, for both success
        // and failure.
        result.put("shareType", info.getString("shareType"));
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, info.getString("title"));
            send.putExtra(Intent.EXTRA_TEXT, text);
            Intent chooser = Intent.createChooser(send, info.getString("title"));
            // Starting an activity from a context that is not an Activity needs
            // FLAG_ACTIVITY_NEW_TASK, otherwise Android throws.
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
            // Success here only means the chooser was started, not that the user completed a
            // share.
            callback.success(result.toJSONString());
        } catch (Exception e) {
            LogUtil.e(e);
            // Any failure to start the chooser is logged and reported through fail with the same
            // payload.
            callback.fail(result.toJSONString());
        }
    }
}
