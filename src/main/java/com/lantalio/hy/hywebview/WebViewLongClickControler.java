/*
 * Turns a long press on a web page image into a small "save picture" dialog and, when the user
 * chooses save, downloads the image and writes it to public storage. performLongClick checks the
 * storage permission, the network and the hit type, then builds the dialog in code. Its save
 * handler calls downloadImage, which keeps each pending OkHttp Call in callSet until that call's
 * callback runs. destroy cancels whatever is still pending, so the owner should call it when the
 * page goes away. The click handlers and the download callbacks re-check that the Activity is not
 * finishing before touching the dialog, file or toasts.
 */
package com.lantalio.hy.hywebview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.debug.fragment.util.ToastUtil;
import com.lantalio.hy.util.FileUtil;
import com.lantalio.hy.util.NetworkUtil;
import com.lantalio.hy.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebViewLongClickControler {

    private Context context = null;
    /**
     * Static, so every controller shares one client and its connections and threads.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient();
    /**
     * Holds calls that are enqueued but whose callback has not yet run; downloadImage adds and
     * removes entries and destroy cancels them. The copy-on-write set lets destroy iterate while
     * OkHttp threads remove entries.
     */
    private CopyOnWriteArraySet<Call> callSet = new CopyOnWriteArraySet<>();

    /**
     * The context has to be an Activity, because the permission request and every isFinishing
     * check cast it.
     */
    public WebViewLongClickControler(Context context) {
        this.context = context;
    }

    /**
     * 长按图片时弹出保存图片的对话框
     * @param hitResult 长按位置的HitTestResult
     * @return false
     */
    public boolean performLongClick(WebView.HitTestResult hitResult) {
        if (hitResult != null) {
            // 检查存储空间权限
            if (ContextCompat.checkSelfPermission(ProjectManager.getInstance().getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
                    .PERMISSION_GRANTED) {
                // Only the request is started here and no dialog is shown, so the user has to
                // long-press again after granting.
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            } else if (!NetworkUtil.isConnected(context)) {
                ToastUtil.toastSthShort(context, "请连接网络");
            } else {
                int hitType = hitResult.getType();
                if (hitType == WebView.HitTestResult.IMAGE_TYPE || hitType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) { //长按点击事件为图片
                    final String url = hitResult.getExtra();
                    // Only http and https URLs go on; any other scheme leaves the long press
                    // without effect.
                    if (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) {
                        // Converts 10 dp and 2 dp to pixels for the screen density; at density 3.0
                        // they become 30 and 6, with any fraction cut off by the int cast.
                        int padding10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
                        int padding2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
                        // Both text rows fill the dialog width, with a 2 dp margin around each.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(padding2, padding2, padding2, padding2);
                        final Dialog dialog = new Dialog(context);

                        LinearLayout ll = new LinearLayout(context);
                        ll.setOrientation(LinearLayout.VERTICAL);
                        ll.setBackgroundColor(Color.WHITE);

                        // 保存图片
                        TextView saveText = new TextView(context);
                        saveText.setText("保存图片");
                        saveText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        saveText.setTextColor(Color.BLACK);
                        // getSelectorDrawable builds a new instance on every call, so the two rows
                        // never share one background drawable.
                        saveText.setBackgroundDrawable(getSelectorDrawable());
                        saveText.setPadding(padding10, padding10, padding10, padding10);
                        ll.addView(saveText, lp);

                        // A 1-pixel gray divider between the two rows, inset 10 dp on the left and
                        // right.
                        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                        lineParams.setMargins(padding10, 0, padding10, 0);
                        View line = new View(context);
                        line.setBackgroundColor(Color.GRAY);

                        ll.addView(line, lineParams);


                        // 取消
                        TextView cancle = new TextView(context);
                        cancle.setText("取消");
                        cancle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                        cancle.setTextColor(Color.BLACK);
                        cancle.setBackgroundDrawable(getSelectorDrawable());
                        cancle.setPadding(padding10, padding10, padding10, padding10);
                        ll.addView(cancle, lp);
                        dialog.setContentView(ll);

                        saveText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // If the Activity is finishing, the click neither dismisses the
                                // dialog nor starts a download.
                                if (context == null || ((Activity) context).isFinishing()) {
                                    return;
                                }
                                dialog.dismiss();

                                // The callbacks below run on an OkHttp worker thread, not on the
                                // main thread.
                                downloadImage(url, new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        if (context == null || ((Activity) context).isFinishing()) {
                                            return;
                                        }
                                        ToastUtil.toastSthShort(context, "图片保存失败");
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // Closing the unread response releases its connection.
                                        if (context == null || ((Activity) context).isFinishing()) {
                                            response.close();
                                            return;
                                        }
                                        if (response.isSuccessful()) { // 图片下载成功
                                            String fileName = "";
                                            // The name is the last path segment: ".../a/b.png"
                                            // gives "b.png". A URL with no slash is used whole;
                                            // one ending in a slash gives an empty name. Any query
                                            // string stays in the name.
                                            int index = url.lastIndexOf("/");
                                            if (index == -1) {
                                                fileName = url;
                                            } else if (index + 1 >= url.length()) {
                                                fileName = "";
                                            } else {
                                                fileName = url.substring(index + 1);
                                            }
                                            //文件名，后缀不存在则使用默认值jpg
                                            int point = fileName.lastIndexOf(".");
                                            String suffix = ".jpg";
                                            if (point == -1) {
                                                fileName += suffix;
                                            }
                                            // The millisecond time prefix keeps repeated saves of
                                            // one URL apart; a URL ending in "/" gives an empty
                                            // name, which becomes "<millis>-.jpg".
                                            fileName = System.currentTimeMillis() + "-" + fileName;
                                            // An existing Pictures folder is used as is. If it is
                                            // missing and mkdirs fails, the file goes to the
                                            // picture folder under the hy path instead.
                                            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                                            if (!path.exists()) {
                                                boolean result = path.mkdirs();
                                                if (result == false) { // Pictures文件夹创建失败
                                                    // 改为保存到hy目录下的picture目录
                                                    PathUtil pathUtil = PathUtil.getInstance();
                                                    String external_storage_path = pathUtil.getHyPath() + File.separator + "picture";
                                                    path = new File(external_storage_path);
                                                    if (!path.exists()) {
                                                        path.mkdirs();
                                                    }
                                                }
                                            }

                                            // Any file already at this path is deleted first, so
                                            // the write starts from an empty file.
                                            File file = new File(path, fileName);
                                            if (file.exists()) {
                                                file.delete();
                                            }

                                            if (response.body() == null) { // 响应体为空
                                                ToastUtil.toastSthShort(context, "图片保存失败");
                                                return;
                                            }
                                            InputStream is = response.body().byteStream();
                                            try {
                                                // Writes the stream into path/fileName. Any
                                                // exception reports failure, and the finally block
                                                // still closes the stream.
                                                FileUtil.getInstance().writeFileThrowException(is, path.getAbsolutePath(), fileName);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ToastUtil.toastSthShort(context, "图片保存失败");
                                                return;
                                            } finally {
                                                if (is != null) {
                                                    is.close();
                                                }
                                            }
                                            // Tell the media scanner about the new file so that it is immediately available to the user.
                                            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file.getAbsolutePath()))));
                                            ToastUtil.toastSthShort(context, "图片保存成功");
                                        } else { // 图片下载请求失败
                                            // A non-2xx response is closed here because its body
                                            // is never read.
                                            response.close();
                                            ToastUtil.toastSthShort(context, "图片保存失败");
                                        }
                                    }
                                });
                            }
                        });

                        cancle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (context == null || ((Activity) context).isFinishing()) {
                                    return;
                                }
                                dialog.dismiss();
                            }
                        });

                        // The window attributes are set after show(): the dialog is stretched to
                        // full width, sized to its content height, and centered.
                        dialog.show();
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                        params.copyFrom(dialog.getWindow().getAttributes());
                        params.width = WindowManager.LayoutParams.MATCH_PARENT;
                        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        params.gravity = Gravity.CENTER;
                        dialog.getWindow().setAttributes(params);
                    }
                }
            }
        }
        return false;
    }


    /**
     * Cancels every download still pending. OkHttp then reports each one through onFailure, which
     * removes it from callSet and, if the Activity is finishing, shows no toast.
     */
    public void destroy() {
        Iterator<Call> iterator = callSet.iterator();
        while (iterator.hasNext()) {
            Call call = iterator.next();
            if (call != null) {
                call.cancel();
            }
        }
    }

    /**
     * Wraps the caller's callback so that the call leaves callSet on either outcome before the
     * caller sees the result.
     */
    private void downloadImage(String url, final Callback callback) {
        // Download image
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        final Request request = builder.build();
        final Call call = okHttpClient.newCall(request);
        // Added before enqueue, so a fast callback can't remove the call before it is in the set.
        callSet.add(call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callSet.remove(call);
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callSet.remove(call);
                callback.onResponse(call, response);
            }
        });
    }

    /**
     * Returns a fresh two-state background: light gray while pressed, white otherwise. The negated
     * pressed state matches only unpressed views, so listing it first does not hide the pressed
     * color.
     */
    private Drawable getSelectorDrawable() {
        ColorDrawable normal = new ColorDrawable(Color.WHITE);
        ColorDrawable pressed = new ColorDrawable(Color.LTGRAY);
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{-android.R.attr.state_pressed}, normal);
        bg.addState(new int[]{android.R.attr.state_pressed}, pressed);
        return bg;
    }

}
