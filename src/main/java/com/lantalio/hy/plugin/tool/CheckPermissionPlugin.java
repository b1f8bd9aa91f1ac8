/*
 * Answers two bridge handlers for web pages, both keyed on data.type, which only accept
 * "notification". One reports whether the app may post notifications. The other leads the user to
 * the system notification settings, first showing a confirmation dialog unless the page turns it
 * off. receiveJsMsg picks checkPermission or openPrefs by handler name, and both read the calling
 * view's Context and the request's data object from the JSResponse. Each answers through success
 * or error, and any exception becomes error 10011 after it is logged.
 */
package com.lantalio.hy.plugin.tool;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.LogUtil;

public class CheckPermissionPlugin implements HyPlugin {

    /**
     * Default dialog texts: each of title, message and the two button labels falls back to its
     * constant when the page leaves that key out or sends it empty.
     */
    private static final String DEFAULT_TITLE = "请求使用通知服务";
    private static final String DEFAULT_MESSAGE = "关闭通知后，您将无法收到相关的通知。打开推送通知有助于我们为您更好的提供服务";
    private static final String DEFAULT_POSITIVE = "去设置";
    private static final String DEFAULT_NEGATIVE = "取消";


    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    /**
     * The annotation registers both handler names joined by '|'; a name that matches neither
     * branch below gets no response at all.
     */
    @PluginAnnotation(name = "tool.checkPermission|tool.openPrefs")
    @Override
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        if ("tool.checkPermission".equals(handlerName)) {
            checkPermission(jsResponse);
        } else if ("tool.openPrefs".equals(handlerName)) {
            openPrefs(jsResponse);
        }
    }

    private void openPrefs(JSResponse jsResponse) {
        try {
            final Context context = jsResponse.getContextParam()
                    .hyView.getContext();
            JSONObject data = jsResponse.getContextParam().data;
            // A null or empty data object, or one without "type", fails with 10004 before any UI
            // is touched.
            if (data != null && !data.isEmpty() && data.containsKey("type")) {
                // 权限类型
                String type = data.getString("type");
                // Defaults to true, so the dialog appears unless the page explicitly sends
                // isShowDialog false.
                boolean isShowDialog = true;
                if (data.containsKey("isShowDialog")) {
                    isShowDialog = data.getBoolean("isShowDialog");
                }

                if ("notification".equalsIgnoreCase(type)) { // 打开通知设置
                    if (isShowDialog) {
                        // TextUtils.isEmpty treats both a missing key (null) and an empty string
                        // as absent, so title "" falls back to DEFAULT_TITLE.
                        String title = TextUtils.isEmpty(data.getString("title")) ? DEFAULT_TITLE : data.getString("title");
                        String message = TextUtils.isEmpty(data.getString("message")) ? DEFAULT_MESSAGE : data.getString("message");
                        String positive = TextUtils.isEmpty(data.getString("positive")) ? DEFAULT_POSITIVE : data.getString("positive");
                        String negative = TextUtils.isEmpty(data.getString("negative")) ? DEFAULT_NEGATIVE : data.getString("negative");
                        // The settings jump happens only on the positive button; the negative
                        // button has an empty listener, so pressing it just closes the dialog.
                        new AlertDialog.Builder(context)
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        jumpToNotificationSetting(context);
                                    }
                                })
                                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .create().show();
                    } else {
                        jumpToNotificationSetting(context);
                    }
                    // Success is sent once the dialog is shown or the jump is started, so the page
                    // learns neither which button was pressed nor whether notifications were then
                    // turned on.
                    jsResponse.success(null);
                } else {
                    jsResponse.error(10004, "参数错误", null);
                }
            } else {
                jsResponse.error(10004, "参数错误", null);
            }
        } catch (Exception e) {
            jsResponse.error(10011, "失败", null);
            LogUtil.e(e);
        }
    }

    /**
     * Builds an intent for this app's notification settings, choosing the action and extras by API
     * level, and starts it from whatever Context the view supplied.
     */
    private void jumpToNotificationSetting(Context context) {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // android 8.0引导
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // On API 26 and above the settings screen takes the package name under the
            // android.provider.extra.APP_PACKAGE key.
            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // android 5.0-7.1
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // API 21 to 25 instead get the package name under app_package and this app's uid under
            // app_uid.
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            // 其他
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            // Below API 21 it opens the general app details page, addressed by a package: URI
            // built from this app's package name.
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        }
        // NEW_TASK lets startActivity work even when the supplied context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 检查权限是否打开
     *
     * @param jsResponse
     */
    private void checkPermission(JSResponse jsResponse) {
        try {
            Context context = jsResponse.getContextParam()
                    .hyView.getContext();
            JSONObject data = jsResponse.getContextParam().data;
            if (data != null && !data.isEmpty() && data.containsKey("type")) {
                // 权限类型
                String type = data.getString("type");

                if ("notification".equalsIgnoreCase(type)) { // 检查推送通知是否打开
                    JSONObject jsonObject = new JSONObject();
                    // Starts false, so below API 19 the answer is always notification=false.
                    boolean enabled = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  // 兼容API 24及以上
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        // If getSystemService returns null, enabled stays false instead of
                        // throwing.
                        if (notificationManager != null) {
                            enabled = notificationManager.areNotificationsEnabled();
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  // 兼容API 19及以上
                        // From API 19 up to 23 the check is handed to
                        // NotificationManagerCompatKitKat with the same context.
                        enabled = NotificationManagerCompatKitKat.areNotificationsEnabled(context);
                    }
                    // The result has the shape {"notification": true|false}.
                    jsonObject.put("notification", enabled);
                    jsResponse.success(jsonObject);
                } else {
                    jsResponse.error(10004, "参数错误", null);
                }
            } else {
                jsResponse.error(10004, "参数错误", null);
            }
        } catch (Exception e) {
            jsResponse.error(10011, "失败", null);
            LogUtil.e(e);
        }
    }
}
