/*
 * Takes an image upload request from a web page, may shrink the local image, and posts it as a
 * multipart form to the given server, answering the page asynchronously. receiveJsMsg parses and
 * validates the parameters. uploadFile(String, ...) swaps in a resized copy through
 * checkImageSize, and uploadFile(File, ...) builds the OkHttp request with the page's cookies and
 * enqueues it. The callback returns the raw response body or an error. onCreate must run before
 * any upload because it builds the shared client, and the context field is overwritten by each
 * message and used for toasts later on.
 */
package com.lantalio.hy.plugin.uploadpic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lantalio.hy.plugin.ContextParam;
import com.lantalio.hy.plugin.HyPlugin;
import com.lantalio.hy.plugin.JSResponse;
import com.lantalio.hy.plugin.PluginAnnotation;
import com.lantalio.hy.plugin.photo.utils.QWebUtil;
import com.lantalio.hy.plugin.photo.utils.ThumbnailUtil;
import com.lantalio.hy.util.HyWebSynCookieUtil;
import com.lantalio.hy.util.PathUtil;
import com.lantalio.hy.util.URLHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ImageUploadPluginV1 implements HyPlugin {
    private static final MediaType MEDIA_TYPE_IMAGE = MediaType
            .parse("image/*");

    /**
     * Built in onCreate with 60 s read and write timeouts and a 15 s connect timeout; null until
     * then.
     */
    private OkHttpClient client = null;
    public static final String DOMAIN = "travel.example";
    /**
     * Reassigned on each resize to TEMP_DIR under PathUtil's Hy path; resized copies are written
     * there.
     */
    private File mCacheDir = null;
    public static final String TEMP_DIR = "HyPhoto";
    private Context context;

    @Override
    public void onCreate() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(60 * 1000, TimeUnit.MILLISECONDS); // 设置超时时间
        builder.writeTimeout(60 * 1000, TimeUnit.MILLISECONDS);
        builder.connectTimeout(15 * 1000, TimeUnit.MILLISECONDS);
        client = builder.build();
    }

    @Override
    public void onDestory() {
    }

    @Override
    @PluginAnnotation(name = "uploadImage.v1")
    public void receiveJsMsg(JSResponse jsResponse, String handlerName) {
        ContextParam contextParam = jsResponse.getContextParam();
        // Without a context parameter or data there is nothing to answer, so the call returns
        // silently and the page never gets a callback.
        if (contextParam == null || contextParam.data == null) {
            return;
        }
        context = contextParam.hyView.getContext();
        Map<String, String> param = new HashMap<String, String>();
        String localId = null;
        String serverAddress = null;
        String fileKey = null;
        // Defaults are quality 100 and maxPixel ORIGINAL_SIZE, which checkImageSize treats as
        // sending the file unchanged.
        int quality = 100;
        int maxPixel = ThumbnailUtil.ORIGINAL_SIZE;
        try {
            JSONObject data = new JSONObject(contextParam.data);
            // localId and serverAddress arrive URL-encoded and are decoded as UTF-8, and localId
            // then goes through URLHelper.getImgOriginUrl; an exception here lands in the catch
            // below.
            localId = URLHelper.getImgOriginUrl(URLDecoder.decode(
                    data.getString("localId"), "UTF-8"));
            serverAddress = URLDecoder.decode(data.getString("serverAddress"), "UTF-8");
            if (data.containsKey("serverParams")) {
                com.alibaba.fastjson.JSONObject serverPrams = data
                        .getJSONObject("serverParams");
                // Each serverParams entry becomes a plain text form field, with its value read as
                // a string.
                Iterator iterator = serverPrams.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = String.valueOf(iterator.next());
                    String value = null;
                    try {
                        value = serverPrams.getString(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    param.put(key, value);
                }
            }
            if (data.containsKey("fileKey")) {
                fileKey = data.getString("fileKey");
            } else {
                // The form field name for the image part defaults to "file".
                fileKey = "file";
            }
            if (data.containsKey("quality")) {
                quality = ThumbnailUtil.parseQuality(data
                        .getString("quality"));
                // Quality must stay within 0 to 100, the range Bitmap.compress accepts; 120, for
                // example, is rejected with 10002 before any upload.
                if (quality < 0 || quality > 100) {
                    jsResponse.error(10002, "quality 参数异常", null);
                    return;
                }
            }
            if (data.containsKey("maxPixel")) {
                maxPixel = ThumbnailUtil.parseMaxPixel(data
                        .getString("maxPixel"));
                // Any maxPixel below ORIGINAL_SIZE is rejected with 10002.
                if (maxPixel < ThumbnailUtil.ORIGINAL_SIZE) {
                    jsResponse.error(10002, "maxPixel 参数异常",
                            null);
                    return;
                }
            }
        } catch (Exception e) {
            // Parsing failures carry the request JSON appended, so the page can see which input
            // was bad.
            sendErrorMessage(jsResponse, e.getMessage()
                    + "; param=" + contextParam.data.toJSONString());
            return;
        }

        uploadFile(jsResponse, localId, fileKey, serverAddress, param, maxPixel,
                quality);
    }

    private void uploadFile(final JSResponse jsResponse, String filePath,
                            String fileKey, String requestURL, Map<String, String> param,
                            int maxPixel, int quality) {
        // A null path is reported both as a toast and as an error to the page.
        if (filePath == null) {
            Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
            sendErrorMessage(jsResponse, "文件不存在");
            return;
        }

        try {
            // Returns either the original path or the path of a resized JPEG copy.
            String newPath = checkImageSize(filePath, maxPixel, quality);
            File file = new File(newPath);
            uploadFile(jsResponse, file, fileKey, requestURL, param);
        } catch (Exception e) {
            sendErrorMessage(jsResponse, e.getMessage()
                    + "; filePath=" + filePath);
            Toast.makeText(context, "文件上传失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 上传服务器
     *
     * @param file
     */
    private void uploadFile(final JSResponse jsResponse, File file,
                            String fileKey, String requestURL, Map<String, String> param) {
        // Stops before building a request when the path does not point at an existing file.
        if (file == null || !file.exists()) {
            Toast.makeText(context, "文件不存在", Toast.LENGTH_LONG).show();
            sendErrorMessage(jsResponse, "文件不存在");
            return;
        }

        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
        bodyBuilder.setType(MultipartBody.FORM);
        // Text fields go in before the file part, in the HashMap's iteration order.
        if (param != null && param.size() > 0) {
            Iterator<String> it = param.keySet().iterator();
            while (it.hasNext()) {
                String strKey = it.next();
                String strValue = param.get(strKey);
                bodyBuilder.addFormDataPart(strKey, strValue);
            }
        }

        bodyBuilder.addFormDataPart(fileKey, file.getName(),
                RequestBody.create(MEDIA_TYPE_IMAGE, file));
        RequestBody requestBody = bodyBuilder.build();

        // Cookies stored for the target URL are attached, so the upload carries the same session
        // as the page.
        String cookies = HyWebSynCookieUtil.getCookie(requestURL);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(requestURL);
        if (null != cookies) {
            requestBuilder.addHeader("Cookie", cookies);
        }
        requestBuilder.post(requestBody);
        requestBuilder.build();
        Request request = requestBuilder.build();
        // enqueue runs the call on OkHttp's threads, so the page's answer arrives through
        // jsResponse after this method has returned.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                sendErrorMessage(jsResponse, "服务端返回消息：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response)
                    throws IOException {
                // Any 2xx status counts as success. The body is read once, and the same text goes
                // under both rawdata and responseData.
                if (response.isSuccessful()) {
                    com.alibaba.fastjson.JSONObject object = new com.alibaba.fastjson.JSONObject();
                    String result = response.body().string();
                    object.put("rawdata", result);
                    object.put("responseData", result);

                    sendSuccessMessage(jsResponse, object);
                } else {
                    // Non-2xx responses report only the HTTP reason phrase, not the body.
                    response.close();
                    sendErrorMessage(jsResponse,
                            "服务端返回消息：" + response.message());
                }
            }
        });
    }

    private void sendErrorMessage(JSResponse jsResponse, String errorMessage) {
        // Every upload error uses code 1, with the detail appended to a fixed prefix.
        jsResponse.error(1, "上传图片失败！" + " " + errorMessage, null);
    }

    private void sendSuccessMessage(JSResponse jsResponse,
                                    com.alibaba.fastjson.JSONObject object) {
        jsResponse.success(object);
    }

    /**
     * Writes a smaller JPEG copy only when the image's longer side exceeds maxPixel, and returns
     * the original path if the copy can't be made.
     */
    private String checkImageSize(String path, int maxPixel, int quality) {
        File file = new File(path);
        BitmapFactory.Options options = QWebUtil.getImageSize(path);
        // Only bounds are used here. A 4000x3000 image gives pixel 4000, so maxPixel 1080 triggers
        // a resize, while maxPixel 4000 sends the original.
        int pixel = Math.max(options.outHeight, options.outWidth);
        if (maxPixel == ThumbnailUtil.ORIGINAL_SIZE || pixel <= maxPixel) {
            return path;
        }
        Bitmap bitmap = null;
        FileOutputStream fos = null;
        try {
            bitmap = QWebUtil.getThumbnail(file, maxPixel);
            mCacheDir = new File(PathUtil.getInstance().getHyPath(), TEMP_DIR);
            File jpgFile = new File(mCacheDir,
                    QWebUtil.hashKeyForDisk(path) + ".jpg");
            // If the cache directory neither exists nor can be created, nothing is written and the
            // method falls through to return the original path.
            if (mCacheDir.exists() || mCacheDir.mkdirs()) {
                fos = new FileOutputStream(jpgFile);
                // quality here is the value already checked to lie within 0 to 100 in
                // receiveJsMsg.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                return jpgFile.getAbsolutePath();
            }
        } catch (Exception e) {
            // 压缩失败时使用原图
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {

                }
            }
            // Runs even after the successful return above, which is fine because the JPEG has
            // already been written and only the path is handed back.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return path;
    }
}
