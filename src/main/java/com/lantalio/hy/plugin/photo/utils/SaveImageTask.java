/*
 * Downloads an image URL on a background thread into the HyPhoto folder under the hybrid path.
 * Back on the main thread, it tells the media scanner about the file and replies to the page with
 * the local id, or with error 20510. doInBackground returns the saved file or null, and
 * onPostExecute turns that into the reply. The URL comes from the constructor, and the execute
 * parameters are not read.
 */
package com.lantalio.hy.plugin.photo.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.util.FileUtil;
import com.lantalio.hy.util.LogUtil;
import com.lantalio.hy.util.PathUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 下载网络图片到HyPhoto目录，应答与base64保存相同：{"localId":"//imghy"+路径}，失败20510
 */
public class SaveImageTask extends AsyncTask<String, Void, File> {
    private static final String TEMP_DIR = "HyPhoto";

    private final Context context;
    private final String url;
    private final JSResponse jsResponse;

    public SaveImageTask(Context context, String url, JSResponse jsResponse) {
        this.context = context;
        this.url = url;
        this.jsResponse = jsResponse;
    }

    @Override
    protected File doInBackground(String... params) {
        File saveFile = null;
        HttpURLConnection conn = null;
        try {
            File filesDir = new File(PathUtil.getInstance().getHyPath(), TEMP_DIR);
            // The name is the current day in yyyy_MM_dd form followed by a random UUID, so saves
            // made on the same day get distinct names.
            String fileName = new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + "_" + UUID.randomUUID() + ".jpg";
            saveFile = new File(filesDir, fileName);
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The connection attempt fails after 15 seconds, and a read fails after 60 seconds
            // without data.
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(60 * 1000);
            // Any status outside 200-299, such as 304 or 404, counts as a failure.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                FileUtil.getInstance().writeFileThrowException(in, filesDir.getPath(), fileName);
            } finally {
                // The input stream is closed even when writing fails, and the outer handler then
                // deletes the partial file.
                in.close();
            }
            return saveFile;
        } catch (Exception e) {
            LogUtil.e(e);
            // Any failure after the file name is chosen deletes whatever was written, so no
            // partial file is left behind.
            if (saveFile != null) {
                saveFile.delete();
            }
            return null;
        } finally {
            // disconnect runs in every case, including the early null return for a bad status.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            jsResponse.error(20510, "下载图片失败", null);
            return;
        }
        refreshMedia(file, file.getName(), context);
        JSONObject returnData = new JSONObject();
        // The id is "//imghy" followed by the absolute path, for example "//imghy" +
        // ".../HyPhoto/<name>.jpg".
        returnData.put("localId", "//imghy" + file.getAbsolutePath());
        jsResponse.success(returnData);
    }

    /**
     * 通知媒体库收录刚保存的图片
     */
    public static void refreshMedia(File file, String fileName, Context context) {
        LogUtil.d("SaveImageTask", "refreshMedia " + fileName);
        new MediaScannerClient(context, file.getAbsolutePath(), "image/jpeg");
    }
}
