/*
 * Downloads a dev package from a URL into a fixed directory under the app's files dir, and deletes
 * that directory's files on request. replaceBetaQp names the target file after the URL, enqueues
 * an asynchronous call on the shared OkHttp client, writes the response body through FileUtil and
 * reports through ResultCallback. Every outcome, including a URL that cannot be parsed, is posted
 * to the main looper, either by postError or by a success runnable. Both replaceBetaQp and
 * clearDevQP resolve the directory through getDevQpDir.
 */
package com.lantalio.hy.debug.qp;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lantalio.hy.ProjectManager;
import com.lantalio.hy.util.FileUtil;
import com.lantalio.hy.util.LogUtil;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The dev ("beta") offline packages of a debug build: replaceBetaQp downloads a package file into
 * &lt;filesDir&gt;/hy_dev_qp (same file name as the URL's last path segment), clearDevQP deletes
 * them. The callback is always called on the main thread.
 */
public class DevQpManager {
    private static final String TAG = "DevQpManager";
    private static final String DEV_DIR = "hy_dev_qp";
    /**
     * One client shared by every download, so all calls use the same connection pool and
     * dispatcher.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient();

    public static File getDevQpDir() {
        return new File(ProjectManager.getInstance().getContext().getFilesDir(), DEV_DIR);
    }

    public static void replaceBetaQp(String qpUrl, final ResultCallback callback) {
        final File dir = getDevQpDir();
        String name = Uri.parse(qpUrl).getLastPathSegment();
        final File target = new File(dir, TextUtils.isEmpty(name) ? "dev_qp.zip" : name);
        Request request;
        try {
            // Request.Builder.url throws IllegalArgumentException for a URL it cannot parse as
            // http or https. The error is still posted, so the callback runs on the main thread
            // like every other outcome.
            request = new Request.Builder().url(qpUrl).build();
        } catch (IllegalArgumentException e) {
            postError(callback, "地址错误：" + qpUrl);
            return;
        }
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e(TAG, "下载失败", e);
                postError(callback, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A status outside 2xx, for example 404, reports "HTTP 404" and writes no
                    // file.
                    if (!response.isSuccessful()) {
                        postError(callback, "HTTP " + response.code());
                        return;
                    }
                    // This runs on OkHttp's background thread, so the whole file is written before
                    // success is posted.
                    FileUtil.getInstance().writeFileThrowException(response.body().byteStream(),
                            dir.getPath(), target.getName());
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucc();
                        }
                    });
                } catch (Exception e) {
                    LogUtil.e(TAG, "下载失败", e);
                    postError(callback, e.getMessage());
                } finally {
                    // Closing in finally releases the response on every path, including the early
                    // return for a failed status.
                    response.close();
                }
            }
        });
    }

    public static void clearDevQP() {
        // listFiles returns null when the directory does not exist yet, and then nothing is
        // deleted. Only entries directly inside the directory are touched.
        File[] files = getDevQpDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    private static void postError(final ResultCallback callback, final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(msg);
            }
        });
    }
}
