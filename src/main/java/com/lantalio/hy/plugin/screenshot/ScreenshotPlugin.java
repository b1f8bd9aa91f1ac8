/*
 * Saves a screenshot of the current Activity's window as a PNG on external storage when the page
 * sends a "screenshot" message, and replies with the saved file's path or an error code. If write
 * permission is missing, a one-time page-status listener is registered and the permission is
 * requested. The listener takes the screenshot after the grant, or reports an error on denial, and
 * then removes itself. Both paths share saveScreenshot, whose empty return value marks a failed
 * save.
 */
package com.lantalio.hy.plugin.screenshot;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.context.AbstractHyPageStatus;
import com.lantalio.hy.context.IHyWebView;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.util.PermissionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 截图插件
 */
public class ScreenshotPlugin implements HyPlugin {

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestory() {

    }

    @Override
    @PluginAnnotation(name = "screenshot")
    public void receiveJsMsg(final JSResponse jsResponse, String handlerName) {
        final IHyWebView hyWebView = jsResponse.getContextParam().hyView;
        // The web view's context is cast straight to Activity, so this plugin expects to run
        // inside an Activity-hosted page.
        final Activity activity = (Activity) hyWebView.getContext();
        // Registering the listener before calling requestPermissions ensures it is in place when
        // the result arrives.
        if (!PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // 添加此页面的运行时权限处理器
            hyWebView.addHyPageStatus(new AbstractHyPageStatus() {
                @Override
                public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                    // 31 must match the request code passed to requestPermissions below; results
                    // for any other code are ignored and the listener stays registered.
                    if (requestCode == 31) {
                        // An empty grantResults array, for example after an interrupted request,
                        // counts as a denial.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // 授予权限
                            String path = saveScreenshot(activity);
                            if (path.isEmpty()) {
                                jsResponse.error(10005, "截图保存失败", null);
                            } else {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("path", path);
                                jsResponse.success(jsonObject);
                            }
                        } else {
                            if (jsResponse != null) {
                                jsResponse.error(10006, "请您开启读取SD卡的权限，否则无法查看相册", null);
                            }
                        }
                        // 这行很重要，当权限处理完成后，就需要把这个页面状态处理器移除掉
                        hyWebView.removePageStatus(this);
                    }
                }
            });
            ActivityCompat
                    .requestPermissions((Activity) hyWebView.getContext(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 31);
        } else {
            // Permission is already held, so the screenshot is taken synchronously and answered at
            // once.
            String path = saveScreenshot(activity);
            if (path.isEmpty()) {
                jsResponse.error(10005, "截图保存失败", null);
                return;
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("path", path);
            jsResponse.success(jsonObject);
        }
    }

    /**
     * 保存截图
     * @param activity 当前Activity
     * @return 返回图片保存路径
     */
    private String saveScreenshot(Activity activity) {
        // view是最外层布局控件,即Window下的第一个控件
        View view = activity.getWindow().getDecorView().getRootView();
        view.setDrawingCacheEnabled(true);
        // The drawing-cache bitmap is copied before the cache is disabled, because disabling it
        // releases the cache's own bitmap.
        Bitmap screenshotBmp = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);

        // Files go to <external storage>/PICTURES/Screenshots/.
        String filePath = Environment.getExternalStorageDirectory().getPath() + File.separator + "PICTURES"
                + File.separator + "Screenshots" + File.separator;
        String fileName = "Screenshot_";
        // The name has the form Screenshot_yyyyMMdd-HHmmss.png. Two captures in the same second
        // get the same name, and the later one replaces the earlier.
        fileName += new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        fileName += ".png";
        // 创建截图文件夹
        File saveFile = new File(filePath + fileName);
        // mkdirs creates every missing level of the folder; its result is not checked, so a
        // failure shows up only when the stream fails to open.
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }
        // 如果文件已存在删除文件
        if (saveFile.exists()) {
            // Removes any file left by an earlier capture in the same second before writing the
            // new one.
            saveFile.delete();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(saveFile);
            if (fos != null) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                screenshotBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                // The copied bitmap is recycled once written, since nothing else holds it.
                screenshotBmp.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the empty path tells the caller to answer with an error.
            return "";
        } finally {
            // The stream is closed whether the write succeeded or threw.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The returned path is the folder plus file name, for example
        // .../PICTURES/Screenshots/Screenshot_yyyyMMdd-HHmmss.png.
        return filePath + fileName;
    }

}
